package test;

import java.io.IOException;

import org.eclipse.core.internal.resources.File;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.PackageFragment;

@SuppressWarnings("restriction")
public class NFCore {
	/**
	 * Posts every package of each project's NF folder that holds compilation units to the NF
	 * server, zipped by F.zipFolder.
	 */
	public static void commitNF() {
		try {
			for (IJavaProject project : JavaCore.create(F.getRoot()).getJavaProjects()) {
				IPackageFragmentRoot root = project.getPackageFragmentRoot(project.getProject().getFolder("NF"));
				// A project without an NF folder still yields a root handle, so existence is
				// checked before reading its children.
				if (!root.exists())
					continue;
				for (IJavaElement e : root.getChildren()) {
					PackageFragment packageFragment = (PackageFragment) e;
					// Packages with no compilation units, such as the parent nf of nf.mine, are
					// not posted.
					if (packageFragment.getCompilationUnits().length == 0)
						continue;
					java.io.File zip = F.zipFolder(packageFragment);
					F.upload("http://" + NFInfo.host + "/packages/" + packageFragment.getElementName(), zip);
					// A failed upload jumps past this delete and leaves the zip behind.
					zip.delete();
				}
			}
		} catch (Exception e) {
			// Any failure ends the whole commit here, skipping later packages and projects; no
			// caller sees it.
			e.printStackTrace();
		}
	}

	/**
	 * The handle of the package's info file, nf.info in the package's folder; it may not exist.
	 */
	public static File getInfoFile(PackageFragment packageFragment) {
		return (File) ((IFolder) packageFragment.getResource()).getFile("nf.info");
	}

	/**
	 * Creates test/src/NF.java holding an empty class NF.
	 */
	public static void initFile(IProgressMonitor monitor) throws CoreException, IOException {
		File file = (File) F.getRoot().getFile(new Path("test/src/NF.java"));
		if (!file.exists())
			file.create(new F.StringStream(""), true, monitor);
		FileWriter out = new FileWriter(file, false);
		out.println("public class NF {");
		out.println("}");
	}
}
