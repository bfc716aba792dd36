// Stand-in for the tracker SDK's interface com.vivo.vcode.interf.IKillProcess.
package com.vivo.vcode.interf;

/**
 * Told when the host process is about to be killed.
 */
public interface IKillProcess {
    void onKillProcess();
}
