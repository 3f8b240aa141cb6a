/*
 * Runs as a Windows service that keeps CyviNor.exe alive in whichever user session is at the
 * console, launching it under that user's token and environment. `run` hands control to the
 * service dispatcher, which calls `serviceMain` on its own thread. `serviceMain` registers a
 * control handler, reports status and then blocks in `supervisorLoop`. That loop finds the active
 * session, waits once for it to settle, spawns the child and waits for it to exit, then repeats.
 * The shared `stopFlag` is set by the control handler and polled by every wait loop, so all of
 * them unwind within about a second of a stop or shutdown request.
 */
package dev.zalroza.cyvinor.platform

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.Winsvc
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Windows supervisor service. Polls the active console session and starts
 * CyviNor.exe in it with the session user's token and environment,
 * starting it again whenever it exits, until the service is stopped.
 */
internal object WindowsService {
    private const val SERVICE_NAME = "CyviNorService"
    private const val SERVICE_WIN32_OWN_PROCESS = 0x00000010
    private const val SERVICE_ACCEPT_STOP = 0x00000001
    private const val SERVICE_ACCEPT_SHUTDOWN = 0x00000004
    private const val SERVICE_CONTROL_STOP = 0x00000001
    private const val SERVICE_CONTROL_SHUTDOWN = 0x00000005
    private const val SERVICE_STOP_PENDING = 0x00000003
    private const val SERVICE_RUNNING = 0x00000004
    private const val SERVICE_STOPPED = 0x00000001
    private const val SERVICE_START_PENDING = 0x00000002
    private const val WAIT_OBJECT_0 = 0
    private const val WAIT_TIMEOUT = 258

    /**
     * Resolved on first log call, creating the directory if needed; when the ProgramData variable
     * is unset the fixed drive path is used instead.
     */
    private val logFile: File by lazy {
        val programData = System.getenv("ProgramData") ?: "C:\\ProgramData"
        File(programData, "CyviNor\\service.log").apply { parentFile?.mkdirs() }
    }

    /**
     * Written on the service thread and read from the control handler, which the dispatcher calls
     * on a different thread.
     */
    @Volatile
    private var statusHandle: Winsvc.SERVICE_STATUS_HANDLE? = null
    private val stopFlag = AtomicBoolean(false)
    /**
     * Incremented for each pending-state report and never reset, so successive pending reports
     * carry rising checkpoints.
     */
    private var checkPoint = 0
    // The control handler registered with the service manager; held here so native code never
    // calls a collected callback.
    private var controlHandler: Winsvc.HandlerEx? = null

    /**
     * StartServiceCtrlDispatcher blocks until the service has stopped, so this returns only after
     * `serviceMain` has finished or the dispatcher call has failed.
     */
    fun run() {
        log("WindowsService.run() entered, pid=${ProcessHandle.current().pid()}")
        val mainRef = Winsvc.SERVICE_MAIN_FUNCTION { argc, argv -> serviceMain(argc, argv) }
        // A two-entry contiguous array; the second entry stays zeroed and serves as the terminator
        // the dispatcher expects.
        val entries = Winsvc.SERVICE_TABLE_ENTRY().toArray(2) as Array<Winsvc.SERVICE_TABLE_ENTRY>
        entries[0].apply {
            lpServiceName = SERVICE_NAME
            lpServiceProc = mainRef
        }
        // Copies the name and callback set above into the entry's native memory before it is
        // handed to the dispatcher.
        entries[0].write()

        val ok = Advapi32.INSTANCE.StartServiceCtrlDispatcher(entries)
        if (!ok) {
            log("StartServiceCtrlDispatcher failed: GetLastError=${Kernel32.INSTANCE.GetLastError()}")
        }
        log("WindowsService.run() returning")
    }

    private fun serviceMain(argc: Int, argv: Pointer?) {
        log("serviceMain invoked")
        // Returns 0 for every control code. Stop and shutdown report STOP_PENDING and raise the
        // flag, and the supervisor's loops then exit. Any other code just re-reports the current
        // state.
        val handler = Winsvc.HandlerEx { dwControl, _, _, _ ->
            when (dwControl) {
                SERVICE_CONTROL_STOP, SERVICE_CONTROL_SHUTDOWN -> {
                    log("control received: stop/shutdown")
                    setStatus(SERVICE_STOP_PENDING)
                    stopFlag.set(true)
                }
                else -> statusHandle?.let { reportCurrentStatus() }
            }
            0
        }
        controlHandler = handler
        val handleResult = Advapi32.INSTANCE.RegisterServiceCtrlHandlerEx(SERVICE_NAME, handler, null)
        // Without a handle no status can be reported, so the service returns without ever
        // reporting RUNNING or STOPPED.
        if (handleResult == null) {
            log("RegisterServiceCtrlHandlerEx returned null; GetLastError=${Kernel32.INSTANCE.GetLastError()}")
            return
        }
        statusHandle = handleResult

        // START_PENDING is followed at once by RUNNING, since nothing has to be prepared before
        // the loop starts.
        setStatus(SERVICE_START_PENDING)
        setStatus(SERVICE_RUNNING)
        log("service running")

        try {
            supervisorLoop()
        } catch (t: Throwable) {
            log("supervisorLoop threw: ${stackTraceOf(t)}")
        } finally {
            setStatus(SERVICE_STOPPED)
            log("service stopped")
        }
    }

    private fun supervisorLoop() {
        // Only the first spawn in this service's lifetime waits for the session to become ready.
        var firstSpawnGraceApplied = false
        while (!stopFlag.get()) {
            val sessionId = JdpKernel32.instance.WTSGetActiveConsoleSessionId()
            // The native DWORD is returned as a signed Int, so the all-ones value compares as -1.
            if (sessionId == 0xFFFFFFFF.toInt() || sessionId == 0) {
                // 0xFFFFFFFF = no session attached; session 0 = services only.
                sleepInterruptible(5_000)
                continue
            }

            // Respawns after the child exits, or after a session change, skip this wait and launch
            // at once.
            if (!firstSpawnGraceApplied) {
                waitForSessionReady(sessionId)
                firstSpawnGraceApplied = true
                if (stopFlag.get()) return
            }

            val procInfo = spawnInUserSession(sessionId)
            if (procInfo == null) {
                // Couldn't spawn (e.g. user logged off between checks). Wait and retry.
                sleepInterruptible(2_000)
                continue
            }
            try {
                // Returns when the child exits or a stop is requested. Closing the handles
                // afterwards does not end the child, so on stop the child is left running.
                waitForProcessExit(procInfo.hProcess)
            } finally {
                Kernel32.INSTANCE.CloseHandle(procInfo.hProcess)
                Kernel32.INSTANCE.CloseHandle(procInfo.hThread)
            }
            // Child exited; loop around and spawn again in the active session.
        }
    }

    /**
     * Waits up to 60 s for the session to reach `WTSActive`, then sleeps a
     * 5 s grace period before the first spawn.
     */
    private fun waitForSessionReady(sessionId: Int) {
        val state = queryConnectState(sessionId)
        // A failed query (null) also counts as not active and enters the polling wait.
        if (state != 0) {
            log("session $sessionId connect state=$state, waiting for WTSActive")
            val deadline = System.currentTimeMillis() + 60_000
            // Polls about once a second for up to 60 s. If the session never becomes active, the
            // code falls through to the grace sleep and spawns anyway.
            while (System.currentTimeMillis() < deadline && !stopFlag.get()) {
                val s = queryConnectState(sessionId)
                if (s == 0) {
                    log("session $sessionId reached WTSActive")
                    break
                }
                sleepInterruptible(1_000)
            }
            if (stopFlag.get()) return
        } else {
            log("session $sessionId already WTSActive")
        }
        val grace = 5_000L
        log("session $sessionId: applying ${grace} ms first-spawn grace")
        sleepInterruptible(grace)
    }

    /**
     * Returns the session's connect state as the first Int of the buffer WTS allocates, or null if
     * the query fails. A null server pointer addresses the local server.
     */
    private fun queryConnectState(sessionId: Int): Int? {
        val bufferPtr = PointerByReference()
        val bytesReturned = IntByReference()
        val ok = JdpWtsapi32.instance.WTSQuerySessionInformationW(
            null,
            sessionId,
            WTS_INFO_CLASS_CONNECT_STATE,
            bufferPtr,
            bytesReturned,
        )
        if (!ok) {
            val err = Kernel32.INSTANCE.GetLastError()
            // Error 2 is not logged; other errors are.
            if (err != 2) log("WTSQuerySessionInformation(session=$sessionId) failed: $err")
            return null
        }
        val p = bufferPtr.value ?: return null
        // The WTS buffer is released on every path once it has been read.
        try {
            return p.getInt(0)
        } finally {
            JdpWtsapi32.instance.WTSFreeMemory(p)
        }
    }

    private fun waitForProcessExit(hProcess: WinNT.HANDLE) {
        while (!stopFlag.get()) {
            val r = Kernel32.INSTANCE.WaitForSingleObject(hProcess, 1_000)
            when (r) {
                WAIT_OBJECT_0 -> return
                WAIT_TIMEOUT -> continue
                else -> {
                    log("WaitForSingleObject returned $r; treating as exited")
                    return
                }
            }
        }
    }

    /**
     * Returns the new process's information on success; the caller then owns both its handles and
     * must close them. Each failure step logs and returns null. The nested finally blocks close
     * the user token and destroy the environment block on every path, including the early returns.
     */
    private fun spawnInUserSession(sessionId: Int): WinBase.PROCESS_INFORMATION? {
        val userTokenRef = WinNT.HANDLEByReference()
        val got = JdpWtsapi32.instance.WTSQueryUserToken(sessionId, userTokenRef)
        if (!got) {
            val err = Kernel32.INSTANCE.GetLastError()
            if (err != 1008) log("WTSQueryUserToken(session=$sessionId) failed: $err")
            return null
        }
        val userToken = userTokenRef.value
        return try {
            val envBlockRef = PointerByReference()
            if (!JdpUserenv.instance.CreateEnvironmentBlock(envBlockRef, userToken!!, false)) {
                log("CreateEnvironmentBlock failed: ${Kernel32.INSTANCE.GetLastError()}")
                return null
            }
            val envBlock = envBlockRef.value
            try {
                val installDir = serviceInstallDir()
                if (installDir == null) {
                    log("couldn't resolve install dir from service binary path")
                    return null
                }
                val launcher = File(installDir, "CyviNor.exe")
                if (!launcher.isFile) {
                    log("launcher exe missing at ${launcher.absolutePath}")
                    return null
                }
                val si = WinBase.STARTUPINFO().apply {
                    // Targets the interactive desktop so the child's window appears to the
                    // logged-on user.
                    lpDesktop = "winsta0\\default"
                }
                val pi = WinBase.PROCESS_INFORMATION()
                // The path is quoted so an install directory with spaces is parsed as a single
                // program name.
                val cmdLine = "\"${launcher.absolutePath}\" --from-login"
                // CREATE_UNICODE_ENVIRONMENT (0x400) | CREATE_NEW_CONSOLE (0x10)
                val flags = 0x00000400 or 0x00000010
                val ok = JdpAdvapi32.instance.CreateProcessAsUserW(
                    userToken,
                    null,
                    cmdLine,
                    null,
                    null,
                    false,
                    flags,
                    envBlock,
                    installDir.absolutePath,
                    si,
                    pi,
                )
                if (ok) pi else {
                    log("CreateProcessAsUser failed: ${Kernel32.INSTANCE.GetLastError()}")
                    null
                }
            } finally {
                JdpUserenv.instance.DestroyEnvironmentBlock(envBlock!!)
            }
        } finally {
            Kernel32.INSTANCE.CloseHandle(userToken)
        }
    }

    /**
     * Directory of the running process's executable, or null if it can't be resolved.
     */
    private fun serviceInstallDir(): File? {
        val commandLine = ProcessHandle.current().info().command().orElse(null) ?: return null
        return File(commandLine).takeIf { it.isFile }?.parentFile
    }

    /**
     * Only RUNNING accepts stop and shutdown controls. STOPPED and RUNNING report checkpoint 0,
     * while other states take the next counter value. For example, START_PENDING sends checkpoint
     * 1 and a 5000 ms hint, and a later STOP_PENDING sends 2.
     */
    private fun setStatus(state: Int) {
        val h = statusHandle ?: return
        val status = Winsvc.SERVICE_STATUS().apply {
            dwServiceType = SERVICE_WIN32_OWN_PROCESS
            dwCurrentState = state
            dwControlsAccepted = if (state == SERVICE_RUNNING) {
                SERVICE_ACCEPT_STOP or SERVICE_ACCEPT_SHUTDOWN
            } else {
                0
            }
            dwWin32ExitCode = 0
            dwServiceSpecificExitCode = 0
            dwCheckPoint = when (state) {
                SERVICE_STOPPED, SERVICE_RUNNING -> 0
                else -> ++checkPoint
            }
            dwWaitHint = if (state == SERVICE_START_PENDING || state == SERVICE_STOP_PENDING) 5_000 else 0
        }
        Advapi32.INSTANCE.SetServiceStatus(h, status)
    }

    /**
     * Builds a fresh status whose checkpoint and wait hint are left at zero. It reports
     * STOP_PENDING once the stop flag is set and RUNNING otherwise.
     */
    private fun reportCurrentStatus() {
        val h = statusHandle ?: return
        val status = Winsvc.SERVICE_STATUS().apply {
            dwServiceType = SERVICE_WIN32_OWN_PROCESS
            dwCurrentState = if (stopFlag.get()) SERVICE_STOP_PENDING else SERVICE_RUNNING
            dwControlsAccepted = SERVICE_ACCEPT_STOP or SERVICE_ACCEPT_SHUTDOWN
        }
        Advapi32.INSTANCE.SetServiceStatus(h, status)
    }

    /**
     * Sleeps in slices of at most 500 ms so a stop cuts the wait short. For example, 2000 ms is
     * four slices unless the flag is raised in between. An interrupt also ends the wait early.
     */
    private fun sleepInterruptible(ms: Long) {
        val deadline = System.currentTimeMillis() + ms
        while (!stopFlag.get()) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) return
            try {
                Thread.sleep(remaining.coerceAtMost(500))
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    /**
     * Each call builds its own formatter and reopens the file. Any failure is swallowed so logging
     * can never break the service or the control handler.
     */
    private fun log(msg: String) {
        try {
            val ts = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(java.util.Date())
            logFile.appendText("$ts $msg\n")
        } catch (_: Throwable) {
            // ignore
        }
    }

    private fun stackTraceOf(t: Throwable): String {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }

    /**
     * Passed as the info-class argument that `queryConnectState` uses to select connect-state
     * data.
     */
    private const val WTS_INFO_CLASS_CONNECT_STATE = 8

    // Minimal JNA bindings for the native calls used above.

    private interface JdpKernel32 : StdCallLibrary {
        companion object {
            val instance: JdpKernel32 = Native.load("kernel32", JdpKernel32::class.java)
        }
        /**
         * The session id DWORD maps to Int, which is why the supervisor compares against the
         * all-ones value converted to Int.
         */
        fun WTSGetActiveConsoleSessionId(): Int
    }

    private interface JdpWtsapi32 : StdCallLibrary {
        companion object {
            val instance: JdpWtsapi32 = Native.load("wtsapi32", JdpWtsapi32::class.java)
        }
        fun WTSQueryUserToken(sessionId: Int, phToken: WinNT.HANDLEByReference): Boolean
        fun WTSQuerySessionInformationW(
            hServer: Pointer?,
            sessionId: Int,
            wtsInfoClass: Int,
            ppBuffer: PointerByReference,
            pBytesReturned: IntByReference,
        ): Boolean
        fun WTSFreeMemory(pMemory: Pointer)
    }

    private interface JdpUserenv : StdCallLibrary {
        companion object {
            val instance: JdpUserenv = Native.load("userenv", JdpUserenv::class.java)
        }
        fun CreateEnvironmentBlock(
            lpEnvironment: PointerByReference,
            hToken: WinNT.HANDLE,
            bInherit: Boolean,
        ): Boolean
        fun DestroyEnvironmentBlock(lpEnvironment: Pointer): Boolean
    }

    private interface JdpAdvapi32 : StdCallLibrary {
        companion object {
            /**
             * Unicode options make JNA pass Strings as wide strings, as the W entry point
             * requires.
             */
            val instance: JdpAdvapi32 = Native.load("advapi32", JdpAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS)
        }
        fun CreateProcessAsUserW(
            hToken: WinNT.HANDLE,
            lpApplicationName: String?,
            lpCommandLine: String?,
            lpProcessAttributes: WinBase.SECURITY_ATTRIBUTES?,
            lpThreadAttributes: WinBase.SECURITY_ATTRIBUTES?,
            bInheritHandles: Boolean,
            dwCreationFlags: Int,
            lpEnvironment: Pointer,
            lpCurrentDirectory: String?,
            lpStartupInfo: WinBase.STARTUPINFO,
            lpProcessInformation: WinBase.PROCESS_INFORMATION,
        ): Boolean
    }
}
