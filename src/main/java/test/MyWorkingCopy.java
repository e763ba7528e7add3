/*
 * A WorkingCopyOwner that overrides nothing and inherits every default.
 */
package test;

import org.eclipse.jdt.core.WorkingCopyOwner;

public class MyWorkingCopy extends WorkingCopyOwner {
	
}
