package com.siemens.mp.io;

import com.siemens.mp.misc.NativeMem;
import com.siemens.mp.misc.Security;

import java.io.IOException;

public class File {

    private static final int INVALID_FD = -1;
    private int theFileDescriptor = INVALID_FD;
    private static int debugPosition = 0;
    public static final int OUTSIDE_STORAGE_PATH = 0;
    public static final int INSIDE_STORAGE_PATH = 1;
    public static final String STORAGE_DRIVE = "a:";

    /**
     * <code>checkFileName</code> checks if valid file name
     * it returns OUTSIDE_STORAGE_PATH for names with a drive letter
     * (after asking for group permission) and INSIDE_STORAGE_PATH otherwise
     *
     * @param fileName path + filename
     */
 	public static int checkFileName(String fileName) {
 		String tmpstr;
 		int indexOfSep;

 		/* check for null */
 		if (fileName == null) {
 			throw new IllegalArgumentException("file name must not be null");
 		}

 		/* check for empty string */
 		if (fileName.length() == 0) {
 			throw new IllegalArgumentException("file name must not be empty");
 		}

 		/* check for root directory */
 		if (fileName.charAt(0)=='\\' || fileName.charAt(0)=='/') {
 			// A leading separator is taken as the drive root, e.g. "/x.dat" becomes "a:/x.dat" and
 			// goes through the permission branch.
 			fileName = STORAGE_DRIVE + fileName;
 		}

 		/* check for parent directory */
 		if (fileName.indexOf("..") != -1) {
 			// Any "..", even inside a plain name such as "a..b", is refused.
 			throw new IllegalArgumentException(
 					"access to parent directory is not allowed");
 		}

 		/* check for root domain */
 		if (fileName.indexOf(":") !=-1) {
 			// A colon marks a drive path; if any backslash occurs, the last backslash wins and
 			// forward slashes are ignored.
 			if (fileName.lastIndexOf('\\')==-1) {
 				indexOfSep = fileName.lastIndexOf('/');
 			} else {
 				indexOfSep = fileName.lastIndexOf('\\');
 			}
 			if (indexOfSep == -1) {
 				/* if the fileName does not have a separator the
 				 * filename it self contains the driveletter
 				 */
 				tmpstr = fileName;
 			} else {
 				// Index 2 is the separator right after a two-character drive, i.e. a file directly
 				// in the root.
 				if (indexOfSep == 2) {
 					/* only example: a:\* or a:/* */
 					tmpstr = "<Root>";
 				} else {
 					// E.g. "a:\games\save.dat" gives "games"; the start index assumes a
 					// two-character drive prefix.
 					tmpstr = fileName.substring(STORAGE_DRIVE.length()+1,
 								indexOfSep);
 				}
 			}
 			// The user is asked only when the native side reports the directory as not accessible;
 			// a refusal becomes IllegalArgumentException, an approval is recorded through
 			// storeDirEntry.
 			if (!isAccessible(tmpstr)) {
 				// Ask for user/group permissions
 				NativeMem mem = new NativeMem();
 				if (!Security.ConfirmationRequest(tmpstr, 1, mem)) {
 					throw new IllegalArgumentException(
 							"insufficient access to file " + fileName);
 				}
 				/* Store the granted directory entry */
 				storeDirEntry(tmpstr, memHelper);
 			}
 			return OUTSIDE_STORAGE_PATH;
 		}
 		// Names without a colon are relative; callers prefix them with the storage path through
 		// buildPath.
 		return INSIDE_STORAGE_PATH;
 	}

	/**
	 * Static initialization completes before any static method runs, so memHelper is set when
	 * checkFileName uses it.
	 */
	private static NativeMem memHelper = new NativeMem();

	class FileInfo {
		FileInfo(byte[] data) {
			this.data = data;
			this.seek = 0;
		}
		byte data[];
		int seek;
	}

	/**
	 * <code>debugWrite</code> Only used for debugging
	 * Writes text in debug file
	 * @param path full path to the debug file
	 * @param text the string to be written
	 * @return <code>int</code> return length of the written text,
	 * -1 if write was not successful or 0 on exception
	 */
	public static int debugWrite(String path, String text){
		// fd stays INVALID_FD until the open succeeds, so the finally block closes only a real
		// descriptor.
		int fd = INVALID_FD;
		try {
			String fileName = path;
			int flag = checkFileName(path);
			if (flag == INSIDE_STORAGE_PATH){
				fileName = buildPath(path);
			}
			// Every call writes at the static debugPosition, shared by all paths, so a second file
			// continues at the first file's offset.
			if((fd = sysDebugOpen(fileName)) < 0){
				return -1;
			}

			/* convert text to byteArray */
			byte[] byteArray = text.getBytes();

			/* set position for writing */
			if(sysSeek(fd,debugPosition) < 0){
				return -1;
			}

			if(sysWrite(fd,byteArray,0,byteArray.length) < 0){
				return -1;
			}

			// Advanced only after a successful write, so after a failure the next call writes at
			// the same offset.
			debugPosition += byteArray.length;

			int closed = sysClose(fd);
			// Reset before checking the result so the finally block does not close the descriptor
			// a second time.
			fd = INVALID_FD;
			if(closed < 0){
				return -1;
			}
		// Counts characters, which can differ from the bytes produced by getBytes() for non-ASCII
		// text.
		return text.length();
		} catch(Exception e) {
			// Any exception, including IllegalArgumentException from checkFileName, maps to 0
			// rather than -1.
			return 0;
		} finally {
			/* close the debug file left open by a failed seek or write */
			if(fd >= 0){
				try {
					sysClose(fd);
				} catch(IOException e) {
				}
			}
		}
	}




	/* intern methods */
	private native int sysOpen(String path) throws IOException;
	private static native int sysDebugOpen(String path) throws IOException;
	private static native int sysExists(String path) throws IOException;
	private static native int sysClose(int fd) throws IOException;
	private static native int sysRead(int fd, byte[] bArr, int off, int n) throws IOException;
	private static native int sysWrite(int fd, byte[] bArr, int off, int n) throws IOException;
	private static native int sysSeek(int fd, int pos) throws IOException;
	private static native int sysLength(int fd) throws IOException;
	private static native int sysDelete(String path) throws IOException;
	private static native int sysCopy(String path, String target) throws IOException;
	private static native int sysRename(String path, String target) throws IOException;
	private static native void storeDirEntry(String path, NativeMem mem);
	private static native boolean isAccessible(String path);
	private static native boolean sysIsDirectory(String path);
	private static native String[] sysList(String path);


	/**
	 * <code>open</code> opens a file
	 *
	 * @param fileName path + filename
	 * @return int file descriptor
	 * @exception IOException if error on creating the file
	 */
	public int open(String fileName) throws IOException {
		String file = fileName;
		int flag = checkFileName(fileName);
		if (flag == INSIDE_STORAGE_PATH) {
			file = buildPath(fileName);
		}
		// The instance keeps only the last descriptor opened; close resets it only when the native
		// close reports success.
		theFileDescriptor = sysOpen(file);
		return theFileDescriptor;
	}

	/**
	 * <code>exists</code> look for file with given name
	 *
	 * @param fileName path + filename
	 * @return int -1 on error, otherwise the native result
	 */
	public static int exists(String fileName) {
		String file = fileName;
		int flag = checkFileName(fileName);
		if (flag == INSIDE_STORAGE_PATH) {
			file = buildPath(fileName);
		}
		// Only IOException maps to -1; IllegalArgumentException from checkFileName propagates.
		try {
			return sysExists(file);
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * <code>seek</code> points to the byte position s in the file
	 *
	 * @param fd file descriptor
	 * @param seekpos pos in the file
	 * @return int success
	 * @exception IOException if error on seek the file
	 */
	public int seek(int fd, int seekpos) throws IOException {
	    return sysSeek(fd, seekpos);
	}


	/**
	 * <code>length</code> returns the size of a file
	 *
	 * @param fd file descriptor
	 * @return int file size
	 * @exception IOException if error on get file length
	 */
	public int length(int fd) throws IOException {
		return sysLength(fd);
	}


	/**
	 * <code>close</code> close a file
	 *
	 * @param fd file descriptor
	 * @return int success
	 * @exception IOException if error on closing a file wit file descriptor
	 */
	public int close(int fd) throws IOException {

		int retval = sysClose(fd);
		if (retval >= 0) {
			theFileDescriptor = INVALID_FD;
		}
		return retval;
	}

	/**
	 * <code>write</code> writes the array of bytes to the file
	 *
	 * @param fd file descriptor
	 * @param buf contents
	 * @param offset position in the buffer
	 * @param numBytes size in bytes
	 * @return int number of written bytes
	 * @exception IOException if error on writing the file
	 */
	public int write(int fd, byte[] buf, int offset, int numBytes) throws IOException {
	    return sysWrite(fd, buf, offset, numBytes);
	}


	/**
	 * <code>read</code> reads the bytes from the file
	 *
	 * @param fd file descriptor
	 * @param buf contents
	 * @param offset position in the buffer
	 * @param numBytes size in bytes
	 * @return int number of read bytes
	 * @exception IOException if error on reading the file
	 */
	public int read(int fd, byte[] buf, int offset, int numBytes) throws IOException {
	    return sysRead(fd, buf, offset, numBytes);
	}

	/**
	 * <code>delete</code> deletes the file
	 *
	 * @param fileName path + filename
	 * @result int result of the native delete
	 * @exception IOException if any error occurs during delete the file
	 */
	public static int delete(String fileName) throws IOException {
		String file = fileName;
		int flag = checkFileName(fileName);
	    if (flag == INSIDE_STORAGE_PATH) {
	    	file = buildPath(fileName);
	    }
		return sysDelete(file);
	}

	/**
	 * <code>spaceAvailable</code> returns the available free space
	 * on the device
	 *
 	 * @result int available space
 	 * @exception IOException if the space cannot be determined
  	 */
	public native static int spaceAvailable() throws IOException;


	/**
	 * <code>rename</code> rename a file or directory 
	 *
	 * @param oldpath old path + filename
	 * @param newpath new path + filename
	 * @result int result of the native rename
	 * @exception IOException
	 */
	public static int rename(String oldpath, String newpath)
		throws IOException {
		String op = oldpath;
		String np = newpath;
		int flag;
		// Each path is checked and may prompt on its own; a refusal on the old path ends the call
		// before the new path is checked.
		flag = checkFileName(oldpath);
		if(flag == INSIDE_STORAGE_PATH) {
			op = buildPath(oldpath);
		}
		flag = checkFileName(newpath);
		if(flag == INSIDE_STORAGE_PATH) {
			np = buildPath(newpath);
		}
		return sysRename(op, np);
	}

	/**
	 * <code>copy</code> copy a file or directory 
	 *
	 * @param oldpath old path + filename
	 * @param newpath new path + filename
	 * @result int result of the native copy
	 * @exception IOException
	 */
	public static int copy(String oldpath, String newpath)
		throws IOException {
		String op = oldpath;
		String np = newpath;
		int flag;
		flag = checkFileName(oldpath);
		if(flag == INSIDE_STORAGE_PATH) {
			op = buildPath(oldpath);
		}
		flag = checkFileName(newpath);
		if(flag == INSIDE_STORAGE_PATH) {
			np = buildPath(newpath);
		}
		return sysCopy(op, np);
	}

	/**
	 * checks if given directory is a directory
	 * @param pathname path to check for directory
	 * @return boolean
	 * @exception IOException
	 */
	public static boolean isDirectory(String pathname) throws IOException {
		String ps = pathname;
		int flag;
		flag = checkFileName(pathname);
		if(flag == INSIDE_STORAGE_PATH) {
			ps = buildPath(pathname);
		}
		return sysIsDirectory(ps);
	}

	/**
	 * returns a list of files in given directory
	 * @param pathname path to get list of files
	 * @return String[] Array of items in that path
	 * @exception IOException
	 */
	public static String[] list(String pathname) throws IOException {
		String ps = pathname;
		int flag;
		flag = checkFileName(pathname);
		if(flag == INSIDE_STORAGE_PATH) {
			ps = buildPath(pathname);
		}
		return sysList(ps);
	}

	/**
	 * <code>getStoragePath</code>
	 *
	 * @result Path
	 * @exception IOException
	 */
	private native static String getStoragePath() throws IOException;

	/**
	 * <code>buildPath</code> build path from filename
	 *
	 * @param fileName path + filename
	 * @result String Path
	 * @exception NullPointerException if the storage path cannot be read
	 */

	public static String buildPath(String fileName) {
		try {
			String fncopy = fileName;
			/* Strip leading ./ or .\ from filename */
			if (fncopy.startsWith("./") || fncopy.startsWith(".\\")) {
				// Only one leading "./" or ".\" is removed, e.g. "./data.bin" becomes storage path
				// + "data.bin".
				fncopy = fncopy.substring(2);
			}
			// No separator is inserted between the storage path and the name.
			String fullPathName = getStoragePath() + fncopy;
			if (fullPathName == null)
				throw new IllegalArgumentException("Filename null");
			else
				return fullPathName;
		} catch (IOException e) {
			// Callers see a storage-path failure as an unchecked NullPointerException, not an
			// IOException.
			throw new NullPointerException("getStoragePath failed");
		}
	}

    /**
     * truncates file specified by file descriptor
     * @param fd file descriptor
     * @param length new length of the file
     * @exception IOException if any error occurs during truncating the file
     */
    public static native void truncate(int fd, int length) throws IOException;
}
