/*
 * Static helpers used across the plugin: string utilities (repeat, join, explode), file and URL
 * reading and writing, zipping either a folder's files or a Java package's sources into a temp
 * file, a multipart HTTP upload, and access to the workspace root. explode is the splitter under
 * getFilename and getFileExtension, and join builds the text in ar2String. StringStream turns a
 * string into an InputStream so that string content can go wherever the code expects a stream.
 * zipFolder(PackageFragment) uses it for each compilation unit's source.
 */
package test;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.CompilationUnit;
import org.eclipse.jdt.internal.core.PackageFragment;
import org.eclipse.jdt.internal.ui.JavaPlugin;

public class F{
	/**
	 * Appends s count times; a count of zero or less gives "".
	 */
	public static String repeat(String s, int count){
		String res = "";
		for(int i = 0; i < count; ++i)
			res += s;
		return res;
	}
	
	/**
	 * Each row is formatted with Arrays.toString and the rows are joined with ", ", so
	 * {{"a","b"},{"c"}} gives "[a, b], [c]"; a null array gives null.
	 */
	public static String ar2String(String[][] ar){
		if(ar == null)
			return null;
		ArrayList<String> resar = new ArrayList<String>();
		for(int i = 0; i < ar.length; ++i)
			resar.add(Arrays.toString(ar[i]));
		return F.join(resar, ", ");
	}
	
	/**
	 * Returns the text before the first dot, so "a.b.c" gives "a" and ".cfg" gives ""; a name with
	 * no dot comes back whole.
	 */
	public static String getFilename(String nameWithExt){
		ArrayList<String> nameAr = F.explode(nameWithExt, ".");
		if(nameAr.size() < 2)
			return nameWithExt;
		return nameAr.get(0);
	}
	/**
	 * Returns the piece between the first and second dot, so "a.b.c" gives "b", not "c"; a name
	 * with no dot gives "".
	 */
	public static String getFileExtension(String nameWithExt){
		ArrayList<String> nameAr = F.explode(nameWithExt, ".");
		if(nameAr.size() < 2)
			return "";
		return nameAr.get(1);
	}
	
	/**
	 * Sends a GET with a 10000 ms read timeout and no connect timeout set; the caller owns and
	 * must close the returned stream.
	 */
	public static InputStream getUrlStream(String url) throws IOException{
		URL serverAddress = new URL(url);
		HttpURLConnection connection= (HttpURLConnection)serverAddress.openConnection();
		connection.setRequestMethod("GET");
		connection.setDoOutput(true);
		connection.setReadTimeout(10000);
		connection.connect();
		return connection.getInputStream();
	}
	
	/**
	 * Emits the string's bytes in UTF-8.
	 */
	public static class StringStream extends InputStream{
		/**
		 * UTF-8 bytes of the source string, fixed at construction.
		 */
		byte[] s;
		/**
		 * Index of the next byte to hand out; it only grows, so the stream can be read once.
		 */
		int k = 0;
		public StringStream(String s){
			this.s = s.getBytes(StandardCharsets.UTF_8);
		}
		@Override
		public int read() throws IOException {
			if(k >= s.length)
				return -1;
			// Masking maps the signed byte to 0..255, so -1 stays reserved for end of stream; byte
			// -61 becomes 195.
			int res = s[k] & 0xff;
			++k;
			return res;
		}
		
	}
	
	/**
	 * The loop runs while a token remains, so trailing lines holding only whitespace are not read;
	 * each line read gets CRLF appended, whatever the file's own endings.
	 */
	public static String readFileToString(File f) throws FileNotFoundException{
		Scanner r = new Scanner(f);
		String res = "";
		while (r.hasNext()){
			res += r.nextLine() + "\r\n";
		}
		r.close();
		return res;
	}
	/**
	 * Overwrites f with s, encoded in the platform's default charset.
	 */
	public static void writeStringToFile(File f, String s) throws FileNotFoundException{
		PrintWriter out = new PrintWriter(f);
		out.print(s);
		out.close(); 
	}
	/**
	 * The glue goes between items only, found by comparing the running count with size minus one;
	 * an empty list gives "", and ["a","b"] with "-" gives "a-b".
	 */
	public static String join(List<String> list, String glue){
		String res = "";
		int k = 0;
		for(String s : list){
			res += s;
			if(k != list.size() - 1)
				res += glue;
			++k;
		}
		return res;
	}
	
	public static String join(String[] ar, String glue){
		String res = "";
		for (int i = 0; i < ar.length; i++) {
			res += ar[i];
			if(i != ar.length - 1)
				res += glue;
		}
		return res;
	}
	
	/**
	 * Takes ar[offset], ar[offset+k], and so on, so [a,b,c,d,e] with k 2 and offset 0 gives
	 * [a,c,e]; k must be positive.
	 */
	public static Object[] getEach(Object[] ar, int k, int offset){
		ArrayList<Object> res = new ArrayList<Object>();
		for(int i = offset; i < ar.length; i += k){
			res.add(ar[i]);
		}
		// empty copy keeps the runtime element type without reusing the source array
		return res.toArray(Arrays.copyOf(ar, 0));
	}
	
	/**
	 * The folder must be a directory of plain files; each one is stored as a flat entry named by
	 * its bare file name, copied in 1000-byte chunks into a new temp file.
	 */
	public static File zipFolder(String folder) throws IOException{
		File inFolder = new File(folder);
		File outFile = File.createTempFile("tmp", null);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(outFile)));
		BufferedInputStream in = null;
		byte[] data = new byte[1000];
		String files[] = inFolder.list();
		for (int i = 0; i < files.length; i++) {
			in = new BufferedInputStream(new FileInputStream
					(inFolder.getPath() + "/" + files[i]), 1000);
			out.putNextEntry(new ZipEntry(files[i])); 
			int count;
			while((count = in.read(data,0,1000)) != -1) {
				out.write(data, 0, count);
			}
			out.closeEntry();
			in.close();
		}
		out.flush();
		out.close();
		return outFile;
	}
	/**
	 * Adds each compilation unit's current source text, as UTF-8, under the unit's name, then adds
	 * the file returned by NFCore.getInfoFile as the last entry; the returned temp zip is the
	 * caller's to use or delete.
	 */
	public static File zipFolder(PackageFragment packageFragment) throws IOException, JavaModelException{
		IJavaElement[] units = null;
		try {
			units = packageFragment.getCompilationUnits();
		} catch (JavaModelException e) {
			e.printStackTrace();
			throw e;
		}
		File outFile = File.createTempFile("tmp", null);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(outFile)));
		BufferedInputStream in = null;
		byte[] data = new byte[1000];
		org.eclipse.core.internal.resources.File infoFile = NFCore.getInfoFile(packageFragment);
		for(IJavaElement e : units){
			// The cast requires every element from getCompilationUnits to be this internal
			// CompilationUnit class.
			CompilationUnit unit = (CompilationUnit)e;
			String source = unit.getSource();
			in = new BufferedInputStream(new StringStream(source), 1000);
			out.putNextEntry(new ZipEntry(unit.getElementName())); 
			int count;
			while((count = in.read(data,0,1000)) != -1) {
				out.write(data, 0, count);
			}
			out.closeEntry();
			
		}
		try {
			in = new BufferedInputStream(infoFile.getContents());
		} catch (CoreException e) {
			e.printStackTrace();
		}
		out.putNextEntry(new ZipEntry(infoFile.getName())); 
		int count;
		while((count = in.read(data,0,1000)) != -1) {
			out.write(data, 0, count);
		}
		out.closeEntry();
		out.flush();
		out.close();
		in.close();
		return outFile;
	}
	
	/**
	 * Workspace root through ResourcesPlugin; getWorkspaceRoot reaches the same root through
	 * JavaPlugin.
	 */
	public static IWorkspaceRoot getRoot(){
		IWorkspace workspace = ResourcesPlugin.getWorkspace();    
		IWorkspaceRoot root = workspace.getRoot();
		return root;
	}
	
	/**
	 * Posts f as one multipart part named "file" with content type "text/java", prints any
	 * response body, then shuts the client's connection manager down, so each call builds and
	 * discards its own client.
	 */
	public static void upload(String uri, File f) throws Exception{
		System.out.println("upload");
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(
	            CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

	    HttpPost httppost = new HttpPost(uri );

	    MultipartEntity mpEntity = new MultipartEntity();
	    ContentBody cbFile = new FileBody(f, "text/java");
	    mpEntity.addPart("file", cbFile);
	    httppost.setEntity(mpEntity);
	    HttpResponse response = httpclient.execute(httppost);
	    HttpEntity resEntity = response.getEntity();

	    if (resEntity != null) {
	      System.out.println(EntityUtils.toString(resEntity));
	    }
	    if (resEntity != null) {
	      resEntity.consumeContent();
	    }

	    httpclient.getConnectionManager().shutdown();	    
	}
	/**
	 * Cuts s at each occurrence of delimiter, keeping empty pieces: "a..b" with "." gives
	 * ["a","","b"]. The result always has at least one element, and delimiter must not be empty.
	 */
	public static ArrayList<String> explode(String s, String delimiter) {
		ArrayList<String> res = new ArrayList<String>();
		while(s.indexOf(delimiter) != -1){
			int delimPos = s.indexOf(delimiter);
			res.add(s.substring(0, delimPos));
			s = s.substring(delimPos + delimiter.length());
			
		}
		res.add(s);
		return res;
	}
	public static IWorkspaceRoot getWorkspaceRoot(){
		IWorkspaceRoot root = JavaPlugin.getWorkspace().getRoot();
		return root;
	}
	/**
	 * Copies the URL's stream into a new temp file with suffix "part" in 1024-byte chunks and
	 * returns that file.
	 */
	public static File downloadFile(String URI) throws MalformedURLException, IOException{
		BufferedInputStream in = new BufferedInputStream(new URL(URI).openStream());
	    File tmp = File.createTempFile("tmp", "part");
	    FileOutputStream fos = new FileOutputStream(tmp);
	    BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
	    byte data[] = new byte[1024];
	    int count;
	    while((count = in.read(data,0,1024)) != -1){
	    	bout.write(data, 0, count);
	    }
	    bout.close();
	    in.close();
	    return tmp;
	}
	
}
