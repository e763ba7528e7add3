/*
 * Completion proposal that replaces the typed prefix with "NF." and a function call, adding ";" at
 * a statement start. When applied, it also checks test/src/NF.java in the workspace for a method
 * with the same name and sorted parameter types. If none is found, it adds a void stub for the
 * call. The stub goes before the brace that closes the file's first top-level type, found by
 * counting braces in a scrubbed copy of each line; the file is rebuilt through a temp file.
 */
package test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class MyCompletionProposal implements ICompletionProposal{
	/**
	 * Display text and call text, such as "add(int a, int b)".
	 */
	String name = "";
	String replacement = "";
	String id = "";
	/**
	 * offset is the caret position and length is the typed prefix length, so the prefix spans
	 * offset-length to offset.
	 */
	int offset, length;
	boolean end;
	IProgressMonitor monitor = null;
	public MyCompletionProposal(String name, String id, int offset, int length, IProgressMonitor monitor, boolean end) {
		this.id = id;
		this.name = name;
		this.offset = offset;
		this.length = length;
		this.monitor = monitor;
		this.end = end;
		this.replacement = "NF." + name + (end ? ";" : "");
	}
	/**
	 * Replaces the prefix with the call text; offset 20 with length 2 turns the two chars at 18
	 * and 19 into "NF.add(int a, int b);".
	 */
	public void apply(IDocument document) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();    
		IWorkspaceRoot root = workspace.getRoot();
		try {
			document.replace(offset - length, length, replacement);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		// Runs after the text insertion and prints its own exceptions, so the inserted call stays
		// even if the stub cannot be added.
		try {
			if(!funtionExists(name))
				addFunction(root, name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the caret just after the inserted text: 18 plus the replacement length in the example
	 * above.
	 */
	public Point getSelection(IDocument document) {
		return new Point(offset-length + replacement.length(), 0);
	}

	public String getAdditionalProposalInfo() {
		return null;
	}

	public String getDisplayString() {
		return name;
	}

	public Image getImage() {
		return null;
	}

	public IContextInformation getContextInformation() {
		return null;
	}
	/**
	 * Calls NFCore.initFile when NF.java is missing, then reads the file from its disk location.
	 * It writes the edited copy line by line to a temp file, then empties the workspace file and
	 * appends the temp lines back one at a time with CRLF.
	 */
	private void addFunction(IWorkspaceRoot root, String name) throws CoreException, IOException{
		if(!root.getFile(new Path("test/src/NF.java")).exists()){
			NFCore.initFile(monitor);
		}
		Scanner r = new Scanner(root.getFile(new Path("test/src/NF.java")).getLocation().toFile());
		File tmp = File.createTempFile("perfix", "suffix");
		tmp.deleteOnExit();
		IFile ifile = root.getFile(new Path("test/src/NF.java"));
		if (!tmp.exists())
			tmp.createNewFile();
		PrintWriter out = new PrintWriter(tmp);
		String line = "", tpline;
		// Brace depth carried across lines; it returns to 0 at the brace that closes the first
		// top-level type.
		int bkt = 0;
		int nextBkt = -1;
		int nextrBkt = -1;
		tpline = "";
		// comment marks a line inside a block comment opened on an earlier line; tcomment carries
		// that state on to the next line.
		boolean comment = false;
		boolean tcomment = false;
		boolean inserted = false;
		boolean noprint = false;
		int pointer = 0;
		while(r.hasNext()){
			line = r.nextLine();
			comment = tcomment;
			// Dots, string and char literals and comments are blanked in a copy of the line so
			// that braces in them are not counted; only the copy is scanned, the original line is
			// written, and the copy keeps its length so its indexes are the line's.
			tpline = line.replaceAll("\\.", " ");
			tpline = blank(tpline, "\".*\"");
			tpline = blank(tpline, "'.*'");
			tpline = blank(tpline, "//.*");
			tpline = blank(tpline, "/\\*.*\\*/");
			if(tpline.indexOf("/*") != -1) {
				tpline = blank(tpline, "/\\*.*");
				tcomment = true;
			}
			if(tpline.indexOf("*/") != -1) {
				tpline = blank(tpline, ".*\\*/");
				tcomment = false;
				comment = false;
			}
			// Lines inside a block comment are copied as they are, their braces not counted.
			if(comment){
				out.println(line);
				continue;
			}
			// Counts every opening brace on the scrubbed line.
			while((nextBkt = tpline.indexOf('{', pointer)) != -1){
				bkt++;
				pointer = nextBkt + 1;
			}
			pointer = 0;
			// insert the new function before the brace closing the class
			while((nextrBkt = tpline.indexOf('}', pointer)) != -1){
				bkt--;
				// The first time depth reaches 0, the line is split at that brace: the text before
				// it, then the stub, then the text from the brace on. A line holding only "}"
				// gives an empty line, the stub and "}".
				if(bkt == 0 && !inserted){
					out.println(line.substring(0, nextrBkt));
					out.println(getFunction(name));
					out.println(line.substring(nextrBkt));
					inserted = true;
					// Keeps the original line from being written a second time below.
					noprint = true;
				}
				pointer = nextrBkt + 1;
			}
			pointer = 0;
			
			if(!noprint)
				out.println(line);
			noprint = false;
		}
		out.close();
		r.close();
		r = new Scanner(tmp);
		// The empty stream clears the file before the lines are appended; force is true and
		// history is not kept.
		ifile.setContents(empthy, true, false, monitor);
		while (r.hasNext()) {
			line = r.nextLine() + "\r\n";
			ifile.appendContents(new F.StringStream(line), true, false, monitor);
		}
		r.close();
		tmp.delete();
	}
	/**
	 * Replaces each match of regex in s with as many spaces.
	 */
	private static String blank(String s, String regex){
		return Pattern.compile(regex).matcher(s).replaceAll(m -> F.repeat(" ", m.group().length()));
	}
	/**
	 * name already holds the parentheses and parameters, so "add(int a, int b)" becomes the stub's
	 * signature with a void return.
	 */
	private String getFunction(String name) throws IOException{
		return "public static void " + name + "{\r\n"
				+ "System.out.println(\"HELL!\");" + "\r\n" + "}";
	}
	/**
	 * Stream with no bytes, used to empty NF.java before it is rewritten.
	 */
	private InputStream empthy = new InputStream(){
		@Override
		public int read() throws IOException {
			return -1;
		}
	};
	/**
	 * Splits off the name, then takes every other word of the parameters as types and sorts them,
	 * the same shape getFunctionId builds, and looks for a method of NF.java with that shape.
	 */
	private boolean funtionExists(String name){
		int functionNameEnd = name.indexOf("(");
		String functionName = name.substring(0, functionNameEnd);
		functionName = removeSpaces(functionName);
		// The text between the first "(" and the last ")" is split on spaces, so commas stay on
		// the names: "int a, int b" gives ["int","a,","int","b"], whose types are ["int","int"].
		String params = name.substring(functionNameEnd + 1, name.lastIndexOf(")"));
		String[] paramsAr = params.split(" ");
		paramsAr = removeEmpthyValues(paramsAr);
		String[] paramsClasses = (String[])F.getEach(paramsAr, 2, 0);
		Arrays.sort(paramsClasses);
		String id = functionName + " " + F.join(paramsClasses, " ");
		try {
			ICompilationUnit unit = JavaCore.createCompilationUnitFrom(F.getRoot().getFile(new Path("test/src/NF.java")));
			// A missing NF.java counts as no match, so addFunction then creates the file.
			if(!unit.exists())
				return false;
			for(IType type : unit.getTypes())
				for(IMethod method : type.getMethods()){
					String[] types = method.getParameterTypes();
					for(int i = 0; i < types.length; ++i)
						types[i] = Signature.toString(types[i]);
					Arrays.sort(types);
					if(id.equals(method.getElementName() + " " + F.join(types, " ")))
						return true;
				}
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
		return false;
	}
	private String removeSpaces(String s){
		s = s.replaceAll(" ", "");
		return s;
	}
	/**
	 * Drops the empty strings that split leaves where there are repeated spaces.
	 */
	private String[] removeEmpthyValues(String[] ar){
		ArrayList<String> res = new ArrayList<String>();
		for(int i = 0; i < ar.length; ++i)
			if(ar[i] != null && !ar[i].isEmpty())
				res.add(ar[i]);
		return res.toArray(new String[0]);
	}
}
