package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * The enemies' side of a battle. Its group record comes from the resource /g: a short count,
 * then the groups in order, each as readHeader reads it; fighterIds then holds the monster ids.
 * The enemies always act automatically.
 */
public class EnemyParty extends BattleScene {

	public EnemyParty(int groupId) {
		DataInputStream in = new DataInputStream(MIDPHelper.d("/g".getClass(), "/g"));
		try {
			// The group count is skipped, and headers are read in sequence up to groupId, so the
			// fields hold that group's header.
			in.readShort();
			for (int i = 0; i <= groupId; i++)
				readHeader(in);
			in.close();
		} catch (IOException e) {
		}
	}

	public void loadFighters() {
		// The slots stay empty here; only the count follows the ids.
		fighters = new Combatant[fighterIds.length];
		fighterCount = (short) fighterIds.length;
	}

	public void layoutFighters() {
	}

	public Combatant selectFighter(int mode) {
		return findAvailableFighter(mode);
	}
}
