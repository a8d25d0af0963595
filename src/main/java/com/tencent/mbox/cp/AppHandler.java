/*
 * Callback for the host, which CpHandler.finish calls after dropping its MBox.
 */
package com.tencent.mbox.cp;

public interface AppHandler {
	public void finish();
}
