/*
 * Makes InternalCompletionProposal constructible from this package, adds a public completion
 * engine field that starts as null, and delegates setTypeName unchanged.
 */
package test;

import org.eclipse.jdt.internal.codeassist.CompletionEngine;
import org.eclipse.jdt.internal.codeassist.InternalCompletionProposal;

public class MyJavaCompletionProposal extends InternalCompletionProposal {
	public CompletionEngine completionEngine = null;
	
	public MyJavaCompletionProposal(int kind, int completionLocation) {
		super(kind, completionLocation);
	}
	@Override
	protected void setTypeName(char typeName[]) {
		super.setTypeName(typeName);
	}
}
