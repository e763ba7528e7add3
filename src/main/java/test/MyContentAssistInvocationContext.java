/*
 * Wraps another content-assist context and computes the text just before its invocation offset,
 * made of Java identifier characters and dots, caching it once a non-null prefix is found.
 */
package test;

import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

public class MyContentAssistInvocationContext extends ContentAssistInvocationContext {
	private ContentAssistInvocationContext c;
	private CharSequence fPrefix;

	public MyContentAssistInvocationContext(ContentAssistInvocationContext c) {
		this.c = c;
	}
	
	public CharSequence computePrefix() throws BadLocationException {
		if(fPrefix == null) {
			IDocument document= c.getDocument();
			if (document == null)
				return null;

			// identifier scanner: walks back over Java identifier characters and dots
			int end= c.getInvocationOffset();
			int start= end;
			while (--start >= 0 
					&& (Character.isJavaIdentifierPart(document.getChar(start)) || document.getChar(start)=='.'))
				;

			// The loop stops one character before the prefix, or at -1, so stepping forward gives
			// its first character; in "x foo.ba" with offset 8, start stops at 1, becomes 2, and
			// the prefix is "foo.ba".
			start++;

			fPrefix= document.get(start, end - start);
		}
		return fPrefix;
	}
}
