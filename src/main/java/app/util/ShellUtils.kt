/*
 * Runs a batch of commands in one child shell, started as su when isRoot is set and sh otherwise,
 * and returns its exit code with any captured output. Each command is written to the shell's
 * standard input followed by a line separator, and an exit command is sent last. When output is
 * wanted, standard output and then standard error are read to the end before waiting for the exit
 * code. Streams are closed and the process is destroyed in every outcome.
 */
package app.util

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader

object ShellUtils {
    data class CommandResult(var result: Int, var successMsg: String?, var errorMsg: String?)

    private val LINE_SEPARATOR = System.getProperty("line.separator")

    /**
     * The result stays -1 when the commands are null or empty, when the shell cannot start, or
     * when an exception is caught before waitFor returns; null or empty input starts no process.
     */
    fun execute(commands: Array<String>?, isRoot: Boolean, isNeedResultMsg: Boolean = true): CommandResult {
        var result = -1
        if (commands == null || commands.isEmpty()) return CommandResult(result, "", "")

        var process: Process? = null
        var os: DataOutputStream? = null
        var successReader: BufferedReader? = null
        var errorReader: BufferedReader? = null
        var successMsg: StringBuilder? = null
        var errorMsg: StringBuilder? = null

        try {
            process = Runtime.getRuntime().exec(if (isRoot) "su" else "sh")
            os = DataOutputStream(process.getOutputStream())

            for (command in commands) {
                os.write(command.toByteArray())
                os.writeBytes(LINE_SEPARATOR)
                os.flush()
            }
            // The trailing exit ends the shell after the last command, which lets the readLine
            // loops reach end of stream and lets waitFor return.
            os.writeBytes("exit$LINE_SEPARATOR")
            os.flush()

            if (isNeedResultMsg) {
                successMsg = StringBuilder()
                successReader = BufferedReader(InputStreamReader(process.getInputStream(), "UTF-8"))
                errorMsg = StringBuilder()
                errorReader = BufferedReader(InputStreamReader(process.getErrorStream(), "UTF-8"))
                var s = successReader.readLine()
                while (s != null) {
                    // Each line is prefixed with the separator, so lines "a" and "b" become
                    // separator, "a", separator, "b".
                    successMsg.append(LINE_SEPARATOR).append(s)
                    s = successReader.readLine()
                }
                var es = errorReader.readLine()
                while (es != null) {
                    errorMsg.append(LINE_SEPARATOR).append(es)
                    es = errorReader.readLine()
                }
            }
            result = process.waitFor()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                if (os != null) {
                    os!!.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            try {
                if (successReader != null) {
                    successReader!!.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            try {
                if (errorReader != null) {
                    errorReader!!.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            if (process != null) {
                process!!.destroy()
            }
        }
        /**
         * With isNeedResultMsg false, the builders stay null and both messages come back as empty
         * strings.
         */
        return CommandResult(result, successMsg?.toString() ?: "", errorMsg?.toString() ?: "")
    }
}
