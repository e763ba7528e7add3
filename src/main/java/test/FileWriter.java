/*
 * Writes lines ending in CRLF to an Eclipse workspace file. While the append flag is false,
 * println replaces the file's contents and then sets the flag, so later lines are appended. Both
 * fields are static, so every instance shares the last file given and one append flag.
 */
package test;

import java.io.IOException;

import org.eclipse.core.internal.resources.File;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

@SuppressWarnings("restriction")
public class FileWriter {
	private static boolean append = false;
	private static File file;
	
	public FileWriter(File file) throws IOException {
		this.file = file;
	}
	public FileWriter(File file, boolean append) throws IOException {
		this.file = file;
		this.append = append;
	}
	
	public void println(String s){
		s += "\r\n";
		NullProgressMonitor monitor = new NullProgressMonitor();
		if(append){
			try {
				file.appendContents(new F.StringStream(s), true, true, monitor);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		else{
			try {
				file.setContents(new F.StringStream(s), true, true, monitor);
				append = true;
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

}
