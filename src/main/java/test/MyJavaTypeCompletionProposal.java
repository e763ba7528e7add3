/*
 * Applying this anonymous-type proposal first ensures the proposed type's package exists under the
 * project's NF folder; when it is absent, the package is downloaded as a zip and unpacked into a
 * new package fragment. Only then does AnonymousTypeCompletionProposal insert the text. apply
 * calls appendPackage, which calls downloadPackage and unzipPackage in that order, sharing the
 * name and context stored by the constructor. Failures are printed and do not stop the insertion.
 */
package test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.core.PackageFragment;
import org.eclipse.jdt.internal.core.PackageFragmentRoot;
import org.eclipse.jdt.internal.ui.text.java.AnonymousTypeCompletionProposal;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class MyJavaTypeCompletionProposal extends AnonymousTypeCompletionProposal {

	private String fullyQualifiedTypeName;
	private IDocument document;
	private JavaContentAssistInvocationContext invocationContext;

	public MyJavaTypeCompletionProposal(String replacementString,
			ICompilationUnit compilationUnit, int replacementOffset,
			int replacementLength, Image image, StyledString displayString,
			int relevance, String fullyQualifiedTypeName, JavaContentAssistInvocationContext invocationContext) throws JavaModelException {
		// The declaration signature is built in resolved form, so a.b.C becomes La.b.C;, and
		// java.lang.Object, looked up in the context's project, is passed as the supertype with
		// relevance 0.
		super(invocationContext.getProject(), compilationUnit, invocationContext, replacementOffset,
				replacementLength, replacementString, displayString,
				Signature.createTypeSignature(fullyQualifiedTypeName, true),
				invocationContext.getProject().findType("java.lang.Object"), 0);
		this.fullyQualifiedTypeName = fullyQualifiedTypeName;
		this.invocationContext = invocationContext;
	}

	@Override
	public void apply(IDocument document, char trigger, int offset) {

		System.out.println(document.getClass());
		try {
			// Runs before super.apply so the package is in the workspace before the text goes in;
			// an IOException is only printed, and insertion still happens.
			appendPackage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.apply(document, trigger, offset);
	}

	private void appendPackage() throws IOException {
		ArrayList<String> typeAr = F.explode(fullyQualifiedTypeName, ".");
		// The list is cloned and its last element dropped; if it holds a, b and C, pack becomes
		// a.b.
		ArrayList<String> packAr = (ArrayList<String>) typeAr.clone();
		packAr.remove(packAr.size()-1);
		String pack = F.join(packAr, ".");

		ZipFile zipPackage = null;

		JavaProject project = (JavaProject) invocationContext.getProject();
		IPath iFold = project.getPath().append("NF");
		PackageFragmentRoot folder = (PackageFragmentRoot) project
				.getFolderPackageFragmentRoot(iFold);

		PackageFragment packageFragment = (PackageFragment) folder
				.getPackageFragment(pack);

		// Downloading and unpacking happen only when the fragment is absent, so an existing
		// package is left as it is.
		if (!packageFragment.exists()) {

			try {
				zipPackage = new ZipFile(downloadPackage(pack));
			} catch (Exception e) {
				System.out.println("can't download" + pack);
				return;
			}

			IWorkspaceRoot root = F
					.getWorkspaceRoot();
			if (!root.exists(iFold)) {

				try {
					root.getFolder(iFold).create(true, true,
							new NullProgressMonitor());
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}

			// A failed folder or package creation is only printed; unzipping still proceeds
			// through the fragment handle obtained earlier.
			try {
				folder.createPackageFragment(pack, true,
						new NullProgressMonitor());
			} catch (JavaModelException e) {
				e.printStackTrace();
			}

			unzipPackage(packageFragment, zipPackage);
		}
	}

	private File downloadPackage(String packageName) {
		File tmpFile = null;
		try {
			tmpFile = File.createTempFile("pack", "zip");
			tmpFile.deleteOnExit();
		} catch (IOException e) {
			e.printStackTrace();
		}
		File res = null;
		try {

			// The URL ends in the dotted package name; on IOException res stays null and is
			// returned that way.
			res = F.downloadFile("http://" + NFInfo.host + "/packages/"
					+ packageName);
			res.deleteOnExit();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return res;
	}

	private static final void copyInputStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];

		int len;
		while ((len = in.read(buffer)) >= 0)
			out.write(buffer, 0, len);

		in.close();
		out.close();

	}

	private void unzipPackage(PackageFragment packageFragment, ZipFile zipFile) {
		// Try-with-resources on the existing ZipFile closes it however the block ends.
		try (zipFile) {

			Enumeration entries = zipFile.entries();
			while (entries.hasMoreElements()) {

				ZipEntry entry = (ZipEntry) entries.nextElement();

				IWorkspaceRoot root = F
						.getWorkspaceRoot();
				IPath basePath = packageFragment.getPath();
				IPath filePath = basePath.append(
						entry.getName());
				// Each entry path must stay under the package path and add at least one segment;
				// with base /P/NF/a, an entry ../x normalizes to /P/NF/x and is skipped, as is an
				// empty name.
				if (!basePath.isPrefixOf(filePath)
						|| filePath.segmentCount() <= basePath.segmentCount()) {
					continue;
				}
				IFile ifile = root.getFile(filePath);
				// A CoreException from any entry ends the loop, so later entries are not written.
				ifile.create(zipFile.getInputStream(entry), true,
						new NullProgressMonitor());

			}
		} catch (IOException ioe) {
			System.err.println("Unhandled exception:");
			ioe.printStackTrace();
			return;
		} catch (CoreException e) {
			e.printStackTrace();
		}

	}

}
