package unnamed;

/**
 * Stand-in for the billing service's purchase verification, which cannot be reached from here:
 * it always refuses.
 */
public class Verifier
{
	public static boolean verify(String code, String key)
	{
		return false;

	}

}
