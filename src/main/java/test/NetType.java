package test;

import java.util.ArrayList;

public class NetType {
	public String fullyQualifiedName;
	public String shortName;
	/**
	 * A line of the type list is a fully qualified type name; its last dotted part is the short
	 * name.
	 */
	public NetType(String line) {
		fullyQualifiedName = line.trim();
		ArrayList<String> nameAr = F.explode(fullyQualifiedName, ".");
		// A name without dots is its own short name.
		shortName = nameAr.get(nameAr.size() - 1);
	}
}
