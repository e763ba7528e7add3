/*
 * Drives the NF content assist end to end in a running workbench. A stub NF server is started as a
 * separate Java process on a free local port, and NFInfo.host is pointed at it. Each test then
 * builds a fresh Java project, opens a file in a Java editor and runs every included proposal
 * category at a chosen offset. The helpers are used in the order createProject, createFile, open
 * and assist; then ours keeps one proposal class, and errors builds the workspace and collects
 * compile errors. NFInfo.host is shared static state, and the test that changes it restores it in
 * a finally block.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jdt.internal.ui.text.java.CompletionProposalCategory;
import org.eclipse.jdt.internal.ui.text.java.CompletionProposalComputerRegistry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * NF content assist in the workbench: the computer that JDT's registry creates, real Java
 * projects and editors, and the stubs/ NF server on a free port of localhost.
 */
@SuppressWarnings({ "restriction", "deprecation" })
public class ContentAssistTest {
	// Fully qualified class name as it must appear in the class attribute of a
	// javaCompletionProposalComputer extension for the first test to find it.
	static final String COMPUTER = "test.JavaCompletionProposalComputer2";
	// Port of the stub server, chosen once in startServer and reused by tests that call the server
	// directly.
	static int port;

	/** The store holds package nf.demo (Greeter.java) and a functionslist before the first content assist creates the computer. */
	@BeforeAll
	static void startServer() throws Exception {
		Path store = Files.createTempDirectory("nfstore");
		// The zip is named after the package because the stub takes the package name from the zip
		// file name and lists each .java entry under it, so this store yields nf.demo.Greeter.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(store.resolve("nf.demo.zip")))) {
			zip.putNextEntry(new ZipEntry("Greeter.java"));
			zip.write("package nf.demo;\n\npublic class Greeter {\n}\n".getBytes(StandardCharsets.UTF_8));
		}
		// One function per line: its name, then type and name pairs, which the function test
		// expects to see shown as sum(int a, int b).
		Files.writeString(store.resolve("functionslist"), "sum int a int b\n");
		port = freePort();
		// The nf.stub system property gives the path of the stub source, which the java launcher
		// runs directly; the port and the store folder are its two arguments.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", System.getProperty("nf.stub"),
				"" + port, store.toString()).inheritIO().start();
		// The server runs in its own process, so it stops only when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Set before any content assist runs, since the registry's computer reads both lists from
		// this host when it is created.
		NFInfo.host = "localhost:" + port;
		// Polls for a listening socket up to 200 times, 100 ms apart, so about 20 seconds, before
		// giving up.
		for (int i = 0; i < 200; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the stub server did not start");
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick an unused port. The socket is closed on return, so nothing
		// listens there until another process binds it, and the first test relies on that to get a
		// host with no server.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static IJavaProject createProject(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Two tests use the name test, so an existing project is deleted with its contents and
		// each test starts empty.
		if (project.exists())
			project.delete(true, true, null);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		project.getFolder("src").create(true, true, null);
		IJavaProject javaProject = JavaCore.create(project);
		// The classpath holds src and the default JRE, with output to bin; the NF folder is not on
		// it until a test or a download adds it.
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")),
				JavaRuntime.getDefaultJREContainerEntry() }, project.getFullPath().append("bin"), null);
		return javaProject;
	}

	static IFile createFile(IJavaProject project, String path, String text) throws Exception {
		IFile file = project.getProject().getFile(path);
		file.create(new F.StringStream(text), true, null);
		return file;
	}

	static JavaEditor open(IFile file) throws Exception {
		return (JavaEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
	}

	/** Content assist as the Java editor runs it: every included category, in the registry's order, on one context. */
	static List<ICompletionProposal> assist(JavaEditor editor, String before) {
		// The offset lies just after the first occurrence of before, so callers pass enough text
		// to pick the intended spot, such as a tab-indented Gree inside a method rather than a
		// field-level one.
		int offset = editor.getViewer().getDocument().get().indexOf(before) + before.length();
		JavaContentAssistInvocationContext context = new JavaContentAssistInvocationContext(editor.getViewer(), offset, editor);
		List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
		for (CompletionProposalCategory category : CompletionProposalComputerRegistry.getDefault().getProposalCategories())
			if (category.isIncluded())
				proposals.addAll(category.computeCompletionProposals(context, IDocument.DEFAULT_CONTENT_TYPE, new SubProgressMonitor(new NullProgressMonitor(), 1)));
		return proposals;
	}

	static <T> List<T> ours(List<ICompletionProposal> proposals, Class<T> type) {
		// Keeps only proposals of the given class, so JDT's own proposals at the same offset do
		// not change the counts.
		return proposals.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	static List<String> errors(IFile file) throws Exception {
		// Problem markers are only current after a build, so the workspace is built first.
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		List<String> errors = new ArrayList<String>();
		// Only errors count; a marker with no severity reads as 0 and is left out.
		for (IMarker marker : file.findMarkers(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true, 0))
			if (marker.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR)
				errors.add(marker.getAttribute(IMarker.MESSAGE, ""));
		return errors;
	}

	// Assist uses the computer instance that JDT's registry created. A second instance is created
	// by hand while the host points at a port with nothing listening; its lists start empty, and
	// JDT's own String proposal still appears.
	@Test
	void computerIsRegisteredAndReadsTheListsEvenWithTheServerDown() throws Exception {
		IConfigurationElement element = Arrays.stream(Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.jdt.ui.javaCompletionProposalComputer"))
				.filter(e -> COMPUTER.equals(e.getAttribute("class"))).findFirst().get();
		assertEquals("org.eclipse.jdt.ui.defaultProposalCategory", element.getAttribute("categoryId"));
		IJavaProject project = createProject("registry");
		JavaEditor editor = open(createFile(project, "src/A.java", "class A {\n\tvoid m() {\n\t\tGree\n\t}\n\tvoid n() {\n\t\tStri\n\t}\n}\n"));
		// Exactly one NF type proposal for Gree, from the nf.demo.Greeter line of the stub's type
		// list.
		assertEquals(1, ours(assist(editor, "Gree"), MyLazyTypeCompletionProposal.class).size());
		String host = NFInfo.host;
		NFInfo.host = "localhost:" + freePort();
		try {
			JavaCompletionProposalComputer2 computer = (JavaCompletionProposalComputer2) element.createExecutableExtension("class");
			// Both lists are filled when the computer is constructed, so with no server they stay
			// empty and construction still succeeds.
			assertTrue(computer.types.isEmpty() && computer.functions.isEmpty());
			List<String> shown = assist(editor, "Stri").stream().map(ICompletionProposal::getDisplayString).collect(Collectors.toList());
			assertTrue(shown.contains("String - java.lang"), shown.toString());
		} finally {
			// Restored so that later tests reach the stub again.
			NFInfo.host = host;
		}
	}

	@Test
	void typesAreProposedByPrefixInMethodBodiesOnly() throws Exception {
		IJavaProject project = createProject("types");
		JavaEditor editor = open(createFile(project, "src/A.java", "class A {\n\tGree\n\tvoid m() {\n\t\tGree g;\n\t\tZzq\n\t}\n}\n"));
		// The two-tab Gree selects the occurrence inside m; the field-level Gree, one tab in, is
		// tried last.
		List<MyLazyTypeCompletionProposal> types = ours(assist(editor, "\t\tGree"), MyLazyTypeCompletionProposal.class);
		assertEquals(1, types.size());
		assertEquals("nf.demo.Greeter", types.get(0).getQualifiedTypeName());
		// Zzq matches no type in the list.
		assertTrue(ours(assist(editor, "Zzq"), MyLazyTypeCompletionProposal.class).isEmpty());
		// Outside a method body no type is proposed, even for a matching prefix.
		assertTrue(ours(assist(editor, "{\n\tGree"), MyLazyTypeCompletionProposal.class).isEmpty());
	}

	@Test
	void applyingATypeDownloadsItsPackageIntoTheNFSourceFolder() throws Exception {
		IJavaProject project = createProject("download");
		IFile file = createFile(project, "src/B.java", "class B {\n\tvoid m() {\n\t\tGree g;\n\t}\n}\n");
		JavaEditor editor = open(file);
		MyLazyTypeCompletionProposal proposal = ours(assist(editor, "Gree"), MyLazyTypeCompletionProposal.class).get(0);
		// The proposal is applied at the end of Gree, the offset a user would have after typing
		// it.
		int offset = editor.getViewer().getDocument().get().indexOf("Gree") + 4;
		((ICompletionProposalExtension2) proposal).apply(editor.getViewer(), (char) 0, 0, offset);
		// The package is unzipped under NF into its package folders, and NF becomes a source
		// folder on the classpath.
		assertTrue(project.getProject().getFile("NF/nf/demo/Greeter.java").exists());
		assertTrue(Arrays.stream(project.getRawClasspath()).anyMatch(e -> e.getPath().equals(project.getPath().append("NF"))));
		String text = editor.getViewer().getDocument().get();
		// The prefix is completed to the simple name, and an import is added.
		assertTrue(text.contains("\t\tGreeter g;") && text.contains("import nf.demo.Greeter;"), text);
		editor.doSave(null);
		// After saving, the build must resolve Greeter through the new NF source folder.
		assertEquals(List.of(), errors(file));
	}

	@Test
	void contentAssistCommitsTheNFPackagesToTheServer() throws Exception {
		IJavaProject project = createProject("commit");
		project.getProject().getFolder("NF").create(true, true, null);
		// copyOf pads the two-entry classpath with a null third slot, which is filled here with NF
		// as a source folder.
		IClasspathEntry[] entries = Arrays.copyOf(project.getRawClasspath(), 3);
		entries[2] = JavaCore.newSourceEntry(project.getPath().append("NF"));
		project.setRawClasspath(entries, null);
		project.getPackageFragmentRoot(project.getProject().getFolder("NF")).createPackageFragment("nf.mine", true, null);
		// The UTF-8 charset lets the non-ASCII comment in source be written and read back byte for
		// byte.
		project.getProject().setDefaultCharset("UTF-8", null);
		String source = "package nf.mine;\n\n/** Gr\u00fc\u00dfe */\npublic class Tool {\n}\n";
		createFile(project, "NF/nf/mine/Tool.java", source);
		// A single content assist run must upload the NF packages that hold compilation units.
		assist(open(createFile(project, "src/A.java", "class A {\n\tvoid m() {\n\t\tZzq\n\t}\n}\n")), "Zzq");
		// The \A delimiter makes Scanner return the whole response body as one token.
		try (Scanner types = new Scanner(F.getUrlStream("http://localhost:" + port + "/typeslist")).useDelimiter("\\A")) {
			// The stub builds this line from the uploaded zip's name and its Tool.java entry.
			assertTrue(types.next().contains("nf.mine.Tool\n"));
		}
		try (ZipFile zip = new ZipFile(F.downloadFile("http://localhost:" + port + "/packages/nf.mine"))) {
			assertEquals(source, new String(zip.getInputStream(zip.getEntry("Tool.java")).readAllBytes(), StandardCharsets.UTF_8));
			// The uploaded zip must also carry the package's nf.info file.
			assertTrue(zip.getEntry("nf.info") != null);
		}
	}

	// The project is named test because the test then reads NF.java at src/NF.java of this
	// project, the path NFCore.initFile uses.
	@Test
	void applyingAFunctionInsertsItAndAddsItToNFJavaOnce() throws Exception {
		IJavaProject project = createProject("test");
		String use = "public class Use {\n\tvoid m() {\n\t\tsu\n\t}\n}\n";
		JavaEditor editor = open(createFile(project, "src/Use.java", use));
		IDocument document = editor.getViewer().getDocument();
		// Two rounds start from the same text; each round inserts the call, but NF.java must gain
		// the method only once.
		for (int i = 0; i < 2; i++) {
			document.set(use);
			List<MyCompletionProposal> functions = ours(assist(editor, "su"), MyCompletionProposal.class);
			assertEquals(List.of("sum(int a, int b)"), functions.stream().map(MyCompletionProposal::getDisplayString).collect(Collectors.toList()));
			functions.get(0).apply(document);
			assertTrue(document.get().contains("\t\tNF.sum(int a, int b);\n"), document.get());
		}
		IFile nf = project.getProject().getFile("src/NF.java");
		String text = F.readFileToString(nf.getLocation().toFile());
		// With limit -1, split keeps trailing empty strings, so the number of pieces minus one
		// counts every match, even one at the very end; here it must be exactly one.
		assertEquals(1, text.split("public static void sum\\(int a, int b\\)\\{", -1).length - 1, text);
		assertEquals(List.of(), errors(nf));
	}

	@Test
	void addFunctionKeepsCommentsAndInsertsBeforeTheClosingBrace() throws Exception {
		IJavaProject project = createProject("test");
		String[] lines = { "/* NF { functions */", "public class NF {", "\t/* a block comment {", "\t * with } braces", "\t */",
				"\tstatic class Inner {", "\t\tvoid run() {", "\t\t\tif (true) { }", "\t\t}", "\t}" };
		// Braces inside comments and in a nested class, plus a last member sharing its line with
		// the class's closing brace, check that the method goes before the final brace.
		IFile nf = createFile(project, "src/NF.java", String.join("\n", lines) + "\n\tstatic String version = \"1.0\"; }\n");
		// A proposal built by hand and applied to a throwaway Document, so that only its change to
		// NF.java is checked.
		new MyCompletionProposal("hello(String s)", "hello String", 0, 0, new NullProgressMonitor(), true).apply(new Document());
		// Everything before the final brace is kept, including the space before it, followed by
		// the new method and a closing brace. Lines end in \r\n because readFileToString ends each
		// line that way.
		String expected = String.join("\r\n", lines) + "\r\n\tstatic String version = \"1.0\"; \r\npublic static void hello(String s){\r\nSystem.out.println(\"HELL!\");\r\n}\r\n}\r\n";
		assertEquals(expected, F.readFileToString(nf.getLocation().toFile()));
		assertEquals(List.of(), errors(nf));
	}
}
