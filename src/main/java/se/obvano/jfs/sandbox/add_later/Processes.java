/*
 * Process helpers built on JNA. On Windows they call Kernel32 and Psapi to name a process's
 * executable, terminate a process and list running processes. On Linux only the process list is
 * filled, from the numeric entries of /proc, with "?" as each name. Every method picks its branch
 * through OperatingSystem.detect(). On other systems each method gives "?", does nothing or
 * returns an empty map.
 */
package se.obvano.jfs.sandbox.add_later;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Psapi;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import se.obvano.lib.system.OperatingSystem;

public final class Processes {
    /**
     * Bound to the C library through JNA in the static initializer on Linux, and null on every
     * other system.
     */
    private static CLibrary INSTANCE ;

    static {
        if (OperatingSystem.detect() == OperatingSystem.LINUX) {
            INSTANCE = Native.loadLibrary("c", CLibrary.class);

        } else {
            INSTANCE = null;
        }
    }

    @NotNull
    public static String getExeFilename(final int pid) {
        switch (OperatingSystem.detect()) {
            case WINDOWS:
                byte []        exePathname;
                Kernel32       kernel;
                WinNT.HANDLE   handle;
                Psapi          psapi;

                exePathname = new byte[512];
                kernel = Kernel32.INSTANCE;
                // Both query and VM-read access are requested because GetModuleFileNameExA reads
                // the module data of the target process.
                handle  = kernel.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION | WinNT.PROCESS_VM_READ, false, pid);

                psapi        = Psapi.INSTANCE;
                // A null module handle asks for the path of the process's main executable. The
                // returned character count is used below to cut the string.
                int length = psapi.GetModuleFileNameExA(handle, new WinNT.HANDLE(Pointer.NULL), exePathname, exePathname.length);
                kernel.CloseHandle(handle);
                // Zero means the call failed, which is reported as an unknown pid whatever the
                // cause; the handle is already closed by then.
                if (length == 0) {
                    throw new IllegalArgumentException("Unknown process id: " + pid);
                }
                return Native.toString(exePathname).substring(0, length);
            case LINUX:
                return "?";

            default:
                return "?";
        }
    }

    public static void killProcess(final int pid) {
        switch (OperatingSystem.detect()) {
            case WINDOWS:
                Kernel32       kernel;
                WinNT.HANDLE   handle;

                kernel = Kernel32.INSTANCE;
                handle  = kernel.OpenProcess(WinNT.PROCESS_TERMINATE, false, pid);
                // The terminated process gets exit code 0.
                kernel.TerminateProcess(handle, 0);
                kernel.CloseHandle(handle);
                break;
            case LINUX:
                return;
            default:
                return;
        }
    }

    public static Map<Integer, String> getProcessList() {
        Map<Integer, String> result;
        // The initial capacity of 16 only sizes the map; it grows as processes are added.
        result = new HashMap<>(16);

        switch (OperatingSystem.detect()) {
            case WINDOWS:
                Kernel32       kernel;
                WinNT.HANDLE   snapshot;
                Tlhelp32.PROCESSENTRY32.ByReference           processEntry;

                kernel = Kernel32.INSTANCE;
                // The flag limits the snapshot to processes, so the process id argument of 0 has
                // no effect.
                snapshot = kernel.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0));
                processEntry = new Tlhelp32.PROCESSENTRY32.ByReference();

                // Each successful call overwrites processEntry, so values are copied into the map
                // right away. Process32First gives the first process, Process32Next the others.
                if (kernel.Process32First(snapshot, processEntry)) {
                    do {
                        result.put(processEntry.th32ProcessID.intValue(), Native.toString(processEntry.szExeFile));
                    } while (kernel.Process32Next(snapshot, processEntry));
                }
                kernel.CloseHandle(snapshot);
                break;
            case LINUX:
                File proc = new File("/proc");
                for (File fileEntry : proc.listFiles()) {
                    // only numeric entries in /proc are process ids
                    if (fileEntry.getName().matches("\\d+")) {
                        // Names are not looked up on Linux, so each id maps to "?".
                        result.put(Integer.parseInt(fileEntry.getName()), "?");
                    }
                }
                break;
            default:
                break;
        }


        return result;
    }

    /**
     * Prints the Windows major.minor version and then every pid with its name, calling Kernel32
     * directly.
     */
    public static void main(String[] args) throws InterruptedException {
        Kernel32       kernel;

        kernel = Kernel32.INSTANCE;
        WinNT.OSVERSIONINFO versionInfo = new WinNT.OSVERSIONINFO();
        if (kernel.GetVersionEx(versionInfo)) {
            System.out.println(versionInfo.dwMajorVersion + "." + versionInfo.dwMinorVersion);
        }

        Map<Integer, String> processes = getProcessList();
        for(Map.Entry<Integer, String> entry : processes.entrySet()) {
            System.out.println(entry.getKey() + " : " + entry.getValue());
        }
    }

    /**
     * JNA maps getpid to the C function of the same name in the library loaded above.
     */
    private interface CLibrary extends Library {
        int getpid();
    }
}
