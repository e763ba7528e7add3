/*
 * Adds to ProposalInfo only an empty void method named MyProposalinfo.
 */
package test;

import org.eclipse.jdt.internal.ui.text.java.ProposalInfo;

public class MyProposalInfo extends ProposalInfo {
	public void MyProposalinfo() {
		
	}
}
