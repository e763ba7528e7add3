/*
 * Eclipse Java content-assist computer that offers completions from two lists fetched over HTTP
 * from NFInfo.host when it is constructed: type names, and functions described as a name followed
 * by type and name pairs. Each request first calls NFCore.commitNF. Proposals are made only inside
 * a method or field, at a statement start or at no specific token location, with a non-empty
 * prefix. Types whose short name matches become type proposals that insert the fully qualified
 * name. Matching functions become MyCompletionProposal objects that carry an id in the same shape
 * MyCompletionProposal.funtionExists builds.
 */
package test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.CompletionContext;
import org.eclipse.jdt.core.CompletionProposal;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.internal.codeassist.InternalCompletionProposal;
import org.eclipse.jdt.internal.ui.text.java.JavaCompletionProposalComputer;
import org.eclipse.jdt.internal.ui.text.java.MemberProposalInfo;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposalComputer;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;

@SuppressWarnings("restriction")
public class JavaCompletionProposalComputer2 extends JavaCompletionProposalComputer implements IJavaCompletionProposalComputer {
	/**
	 * Parallel to functionsIds: index i of each list describes the same function.
	 */
	ArrayList<String> functions = new ArrayList<String>();
	ArrayList<String> functionsIds = new ArrayList<String>();
	/**
	 * typesName.get(i) is types.get(i).shortName, kept separately so it can be matched by regex.
	 */
	ArrayList<String> typesName = new ArrayList<String>();
	ArrayList<NetType> types = new ArrayList<NetType>();
	/**
	 * Types are fetched before methods; if a fetch fails, its exception is printed and its lists
	 * stay empty.
	 */
	public JavaCompletionProposalComputer2() {
		getTypes();
		getMethods();
	}
	/**
	 * Each line is space-separated: a name, then type and name pairs. "add int a int b" becomes
	 * the display string "add(int a, int b)" and the id "add int int".
	 */
	private void getMethods(){
		BufferedReader functionsList = null;
		try {
			functionsList = new BufferedReader(new InputStreamReader(F.getUrlStream("http://"+NFInfo.host+"/functionslist")));
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			String line = null;
			// The reader is null when the connection failed, and then nothing is read.
			while(functionsList != null && (line = functionsList.readLine()) != null){
				String[] lineAr = line.split(" ");
				String funcId = getFunctionId(lineAr);
				String funcLine = getFunctionString(lineAr);
				functions.add(funcLine);
				functionsIds.add(funcId);
			}
			if(functionsList != null)
				functionsList.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void getTypes(){
		BufferedReader typesList = null;
		try {
			typesList = new BufferedReader(new InputStreamReader(F.getUrlStream("http://"+NFInfo.host+"/typeslist")));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(typesList != null){
			try {
				String line = null;
				while((line = typesList.readLine()) != null){
					if(line.isEmpty())
						continue;
					NetType netType = new NetType(line);
					types.add(netType);
					typesName.add(netType.shortName);
				}
				typesList.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Pairs the words after the name as "type name". A trailing odd word is dropped because the
	 * length is halved with integer division: "f int" gives "f()".
	 */
	private String getFunctionString(String[] ar){
		String functionName = ar[0];
		String res = functionName;
		ar = Arrays.copyOfRange(ar, 1, ar.length);
		ArrayList<String> argar = new ArrayList<String>();
		for(int i = 0; i < ar.length / 2; ++i){
			String argClass = ar[i * 2];
			String argValue = ar[i * 2 + 1];
			argar.add(argClass+" "+argValue);
		}
		res += "(";
		res += F.join(argar, ", ");
		res += ")";
		return res;
	}
	/**
	 * Keeps the type words (every other word, starting with the first after the name), sorts them
	 * and puts the name in front: "add String s int n" gives "add String int", since uppercase
	 * sorts before lowercase.
	 */
	private String getFunctionId(String[] ar){
		String name = ar[0];
		ar = Arrays.copyOfRange(ar, 1, ar.length);
		// The cast holds because getEach returns an array of the input's runtime type, here
		// String[].
		ar = (String[])F.getEach(ar, 2, 0);
		Arrays.sort(ar);
		ArrayList<String> resar = new ArrayList<String>(Arrays.asList(ar));
		resar.add(0, name);
		String res = F.join(resar, " ");

		return res;
	}

	public void sessionStarted() {
	}

	public List<ICompletionProposal> computeCompletionProposals(ContentAssistInvocationContext context, IProgressMonitor monitor) {
		JavaContentAssistInvocationContext javaContext = (JavaContentAssistInvocationContext) context; 
		NFCore.commitNF();
		ArrayList<ICompletionProposal> list = new ArrayList<ICompletionProposal>();
		CompletionContext coreContext = javaContext.getCoreContext();
		// Stays -1 when the context is not extended or has no enclosing element, and then no
		// proposals are made.
		int enclosingElementType = -1;
		if (coreContext.isExtended()) {
			IJavaElement enclosingElement = coreContext.getEnclosingElement();
			if (enclosingElement != null)
				enclosingElementType = enclosingElement.getElementType();
		}
		int tokenLocation = coreContext.getTokenLocation();
		
		// If computePrefix throws, perfix stays null, the condition below fails and an empty list
		// is returned.
		String perfix = null;
		int position = 0;
		try{
			MyContentAssistInvocationContext mycontext = new MyContentAssistInvocationContext(context);
			CharSequence p = mycontext.computePrefix();
			perfix = p.toString();
			position = context.getInvocationOffset();
		}catch(BadLocationException e1){
			e1.printStackTrace();
		}
		// token location 0 is no specific location
		if((enclosingElementType == IJavaElement.METHOD || enclosingElementType == IJavaElement.FIELD) && 
				(tokenLocation == CompletionContext.TL_STATEMENT_START || tokenLocation == 0) &&
				perfix != null && !perfix.isEmpty()){

			// let's make types proposals
			List<Integer> typeProposalsMatches = getMatchingIndexes(typesName, perfix +".*");
			// The prefix is used as a regular expression and must match the whole name
			// case-sensitively, so "Li" matches "List" but not "li".
			for (int k : typeProposalsMatches) {
				String fullName = types.get(k).fullyQualifiedName;
				int replacementLenght = perfix.length();
				InternalCompletionProposal typeProp = new InternalCompletionProposal(CompletionProposal.TYPE_REF, position);
				typeProp.setSignature(Signature.createTypeSignature(fullName, true).toCharArray());
				typeProp.setCompletion(fullName.toCharArray());
				// Covers the typed prefix before the caret, so it is replaced by the fully
				// qualified name; with the caret at 30 and prefix "Li" the range is 28 to 30.
				typeProp.setReplaceRange(position-replacementLenght, position);
				typeProp.setDeclarationSignature(Signature.createTypeSignature(fullName, true).toCharArray());
				MyLazyTypeCompletionProposal typeProposal = new MyLazyTypeCompletionProposal(typeProp, javaContext);
				// resolveMember returns null here, so the proposal info does no member lookup.
				typeProposal.setProposalInfo(new MemberProposalInfo(javaContext.getProject(), typeProp){
					@Override
					protected IMember resolveMember() throws JavaModelException {
						return null;
					}					
				});
				System.out.println(replacementLenght);
				list.add(typeProposal);
				
			}
			// The final argument is true only at a statement start, where MyCompletionProposal
			// appends ";".
			for (int k : getMatchingIndexes(functions, perfix +".*"))
				list.add(new MyCompletionProposal(functions.get(k), functionsIds.get(k), position, perfix.length(), new NullProgressMonitor(), tokenLocation == CompletionContext.TL_STATEMENT_START));
			return list;
			
		}
		return list;
	}
	/**
	 * Turns each char row into a String and joins the rows with ", ".
	 */
	private String ar2String(char[][] ar){
		if(ar == null)
			return null;
		ArrayList<String> resar = new ArrayList<String>();
		for(int i = 0; i < ar.length; ++i)
			resar.add(new String(ar[i]));
		return F.join(resar, ", ");
	}

	public List<IContextInformation> computeContextInformation(ContentAssistInvocationContext context,
			IProgressMonitor monitor) {
		return null;
	}

	public String getErrorMessage() {
		return null;
	}

	public void sessionEnded() {
		
	}
	/**
	 * Returns the indexes of every element that fully matches regex, in list order; the regex is
	 * compiled again for each element.
	 */
	private List<Integer> getMatchingIndexes(List<String> list, String regex){
		ListIterator<String> li = list.listIterator();
		List<Integer> indexes = new ArrayList<Integer>();
		while(li.hasNext()){
			int i = li.nextIndex();
			String next = li.next();
			if(Pattern.matches(regex, next))
				indexes.add(i);
		}
		return indexes;
	}
	
}
