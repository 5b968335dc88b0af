/*
 * Runs shell commands in child processes. execute starts a fresh sh, or su for ROOT, for each
 * call. It writes every command followed by exit and drains the merged output. It then waits for
 * and returns the exit code. runAsUser and runAsRoot are shorthands for the two privileges.
 * Separately, a lazily created singleton opens a long-lived sh on construction. shutdown writes
 * exit to it and closes its streams.
 */
package shell;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Shell {
    /**
     * Created on the first getInstance call, including the one inside shutdown.
     */
    private static Shell instance = null;

    private DataOutputStream shellWriter;
    private DataOutputStream rootWriter;
    private DataInputStream shellReader;
    private DataInputStream rootReader;

    public enum Privilege {
        ROOT,
        NONROOT
    }

    private Shell() {
        init();
    }

    /**
     * Closes any previous streams before replacing them, so calling it again does not leave the
     * old pair open.
     */
    private void openShell() {
        try {
            if (shellWriter != null) shellWriter.close();
            if (shellReader != null) shellReader.close();

            // stderr is merged into stdout, so shellReader sees both streams interleaved.
            Process p = new ProcessBuilder()
                                .command("sh")
                                .redirectErrorStream(true)
                                .start();

            shellWriter = new DataOutputStream(p.getOutputStream());
            shellReader = new DataInputStream(p.getInputStream());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Shell getInstance() {
        if (instance == null)
            instance = new Shell();

        return instance;
    }

    /**
     * If openShell failed, shellWriter is null and the resulting NullPointerException is caught
     * and printed below. The root streams are touched only when rootWriter is non-null.
     */
    private void closeShell() {
        try {
            shellWriter.writeBytes("exit\n");
            shellWriter.flush();
            shellWriter.close();
            shellReader.close();

            if (rootWriter != null) {
                rootWriter.writeBytes("exit\n");
                rootWriter.flush();
                rootWriter.close();
                rootReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the child's exit status. 255 is the default if starting or talking to the process
     * throws before waitFor returns, and -1 is returned for a NumberFormatException.
     */
    public static int execute(Privilege privilege, String... commands) {
        int result = 255;
        Process p = null;

        try {
            p = new ProcessBuilder()
                    .command(privilege == Privilege.NONROOT ? "sh" : "su")
                    .redirectErrorStream(true)
                    .start();

            DataOutputStream out = new DataOutputStream(p.getOutputStream());

            for (String c : commands)
                out.writeBytes(c + "\n");

            // Without exit the shell keeps running and waitFor blocks
            out.writeBytes("exit\n");
            out.flush();

            // Drain the merged output so the child never blocks on a full pipe
            DataInputStream in = new DataInputStream(p.getInputStream());
            byte[] buf = new byte[4096];
            while (in.read(buf) != -1) {
            }

            // A bare exit makes the shell return the status of the last command run. For example,
            // true then false yields 1.
            result = p.waitFor();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            result = -1;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (p != null) {
                // Runs on success and failure alike, ending the child even if the read or wait was
                // interrupted.
                p.destroy();
            }
        }

        return result;
    }

    private void init() {
        openShell();
    }

    /**
     * Goes through getInstance, so when no instance exists yet it first opens a shell and then
     * immediately closes it.
     */
    public static void shutdown() {
        Shell.getInstance().closeShell();
    }

    public static int runAsUser(String... commands) {
        return execute(Privilege.NONROOT, commands);
    }

    public static int runAsRoot(String... commands) {
        return execute(Privilege.ROOT, commands);
    }
}
