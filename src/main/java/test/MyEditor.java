/*
 * A Java editor whose two element-lookup overrides return null for every input.
 */
package test;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;

public class MyEditor extends JavaEditor {

	
	protected IJavaElement getCorrespondingElement(IJavaElement element) {
		return null;
		
	}

	protected IJavaElement getElementAt(int offset) {
		return null;
	}
	
}
