/*
 * A SourceMethod whose protected constructor forwards parent, name and parameter types unchanged.
 */
package test;

import org.eclipse.jdt.internal.core.JavaElement;
import org.eclipse.jdt.internal.core.SourceMethod;

public class MySourceMethod extends SourceMethod {

	protected MySourceMethod(JavaElement parent, String name, String[] parameterTypes) {
		super(parent, name, parameterTypes);
	}
}
