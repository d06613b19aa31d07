/*
 * Tests drive FtpUpload through its main entry point against an Apache FtpServer started once on
 * loopback, whose address, user, password and start directory are put into system properties
 * before any test runs. Each test finds the frame that main opened, swaps in a file chooser that
 * hands over chosen files, clicks the upload button on the event thread, and answers the modal
 * JOptionPane dialogs by polling the open windows. An ftplet records every command line the server
 * receives, so tests can check what was or was not sent. Results are checked against the bytes in
 * the server's uploads directory.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the applet as main starts it, against an in-process FTP server on loopback.
public class FtpUploadTest {

	static FtpServer server;
	static Path uploads;
	static int port;
	/**
	 * Synchronized because the server's session threads add lines while the test thread clears and
	 * reads the list.
	 */
	static final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

	@TempDir
	Path local;
	JFrame frame;
	FtpUpload app;
	/**
	 * JUnit creates a new instance for each test by default, so a test that sets this to
	 * CANCEL_OPTION affects only itself.
	 */
	int chooserAnswer = JFileChooser.APPROVE_OPTION;

	@BeforeAll
	static void startServer() throws Exception {
		Path home = Files.createTempDirectory("ftphome");
		uploads = Files.createDirectory(home.resolve("uploads"));
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port; the real one is read back once the server has
		// started.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("demo");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		// uploads slow enough to be cancelled while they run
		user.setAuthorities(Arrays.asList(new WritePermission(), new ConcurrentLoginPermission(0, 0),
				new TransferRatePermission(0, 2000000)));
		factory.getUserManager().save(user);
		factory.setFtplets(new HashMap<>(Map.of("log", new DefaultFtplet() {
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
				commands.add(request.getRequestLine());
				// DEFAULT lets the server go on and handle the command after logging it.
				return FtpletResult.DEFAULT;
			}
		})));
		server = factory.createServer();
		server.start();
		// The cast is needed because the FtpServer interface does not expose its listeners.
		port = ((DefaultFtpServer) server).getListener("default").getPort();
		System.setProperty("hostIP", "127.0.0.1:" + port);
		System.setProperty("userName", "demo");
		System.setProperty("password", "secret");
		System.setProperty("initialDir", "uploads");
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@BeforeEach
	void start() throws Exception {
		commands.clear();
		// Frame.getFrames still returns frames that earlier tests disposed, so only a frame that
		// is new since this snapshot is taken.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		FtpUpload.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (!before.contains(f) && f.getTitle().equals("FTP Applet"))
				frame = (JFrame) f;
		// The cast assumes main installs the FtpUpload instance as the frame's content pane.
		app = (FtpUpload) frame.getContentPane();
	}

	@AfterEach
	void close() {
		app.disconnect();
		frame.dispose();
	}

	// the upload button, with the chooser holding these files and giving chooserAnswer
	void choose(File... files) {
		// Replacing the chooser means no real dialog opens: showOpenDialog returns at once with
		// the given files and chooserAnswer.
		app.fileChooser = new JFileChooser() {
			public int showOpenDialog(Component parent) {
				setSelectedFiles(files);
				return chooserAnswer;
			}
		};
		// invokeLater rather than invokeAndWait, because the click can open a modal dialog that
		// holds the event thread until the test answers it from this thread.
		SwingUtilities.invokeLater(app.fileButton::doClick);
	}

	// waits for the modal dialog, answers it and gives its message
	static String answer(int value) throws Exception {
		waitFor(() -> optionPane() != null);
		JOptionPane pane = optionPane();
		// Setting the value makes the dialog built around the pane close itself, which the next
		// wait confirms.
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		waitFor(() -> !pane.isShowing());
		return pane.getMessage().toString();
	}

	static JOptionPane optionPane() {
		// Takes the first showing JDialog whose first content component is a JOptionPane.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()
					&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
				return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
		return null;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 600 checks 50 ms apart, about 30 seconds.
		for (int i = 0; i < 600; i++) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	File file(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the content repeatable, so two files of equal size hold the
		// same bytes.
		new Random(size).nextBytes(data);
		return Files.write(local.resolve(name), data).toFile();
	}

	void assertArrived(File file) throws Exception {
		// Compares the local file with the file of the same name in the server's uploads
		// directory.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(uploads.resolve(file.getName())));
	}

	@Test
	void mainOpensTheFrameWithTheParameters() {
		assertTrue(frame.isShowing());
		assertEquals("127.0.0.1:" + port, app.hostField.getText());
		assertEquals("demo", app.userNameField.getText());
		assertEquals("secret", new String(app.passwordField.getPassword()));
	}

	@Test
	void chosenFilesArriveAndTheirRowsComplete() throws Exception {
		File one = file("one.bin", 30000);
		File two = file("two.bin", 5000);
		choose(one, two);
		assertEquals("Uploads completed.", answer(JOptionPane.OK_OPTION));
		assertArrived(one);
		assertArrived(two);
		// Progress bars are indexed in the order the files were chosen.
		assertEquals("Complete", app.progressBar[0].getString());
		assertEquals("Complete", app.progressBar[1].getString());
		chooserAnswer = JFileChooser.CANCEL_OPTION;
		choose(one, two);
		// Cancelling the chooser is expected to give the same message as choosing nothing.
		assertEquals("Please choose a file.", answer(JOptionPane.OK_OPTION));
	}

	@Test
	void uploadsGoOnAfterTheServerDropsTheConnection() throws Exception {
		File one = file("before.bin", 100);
		choose(one);
		assertEquals("Uploads completed.", answer(JOptionPane.OK_OPTION));
		((DefaultFtpServer) server).getListener("default").getActiveSessions().forEach(s -> s.closeNow());
		SwingUtilities.invokeAndWait(() -> app.passwordField.setText("wrong")); // so the reconnection is refused
		File two = file("after.bin", 200);
		choose(two, file("refused.bin", 300));
		// Waits until both files have been taken from the list, then for the uploader thread to
		// end, before the password is restored.
		waitFor(() -> app.listCounter >= 2);
		app.uploaderArray[0].join(30000);
		SwingUtilities.invokeAndWait(() -> app.passwordField.setText("secret"));
		choose(two);
		assertEquals("Uploads completed.", answer(JOptionPane.OK_OPTION));
		assertArrived(two);
	}

	@Test
	void inputChecksRefuseBeforeAnythingIsSent() throws Exception {
		choose();
		assertEquals("Please choose a file.", answer(JOptionPane.OK_OPTION));
		String host = app.hostField.getText();
		// Each row holds host, user name, password and the expected start of the message; the last
		// row expects the server's 530 reply to appear in the message.
		String[][] cases = { { "", "demo", "secret", "Please enter Host IP Address." },
				{ "localhost", "demo", "secret", "Please enter valid Host IP Address." },
				{ "127.0.0.1:2x", "demo", "secret", "Please enter valid Host IP Address." },
				{ host, "", "secret", "Please enter Username." },
				{ host, "demo", "", "Please enter Password." },
				{ host, "demo", "wrong", "FTP server refused connection. [530" } };
		File one = file("checked.bin", 100);
		for (String[] c : cases) {
			SwingUtilities.invokeAndWait(() -> {
				app.hostField.setText(c[0]);
				app.userNameField.setText(c[1]);
				app.passwordField.setText(c[2]);
			});
			choose(one);
			String message = answer(JOptionPane.OK_OPTION);
			assertTrue(message.startsWith(c[3]), message);
		}
		// None of the refused attempts may have reached a STOR on the server.
		assertFalse(commands.stream().anyMatch(line -> line.startsWith("STOR")), commands.toString());
		assertFalse(Files.exists(uploads.resolve("checked.bin")));
	}

	@Test
	void knownFileAsksBeforeItIsReplaced() throws Exception {
		File known = file("SUSE.pdf", 2000);
		Files.writeString(uploads.resolve("SUSE.pdf"), "server copy");
		// The first answer declines the replace warning; then NO and CANCEL on the follow-up
		// question must both keep the server copy.
		for (int keep : new int[] { JOptionPane.NO_OPTION, JOptionPane.CANCEL_OPTION }) {
			choose(known);
			answer(JOptionPane.NO_OPTION);
			assertTrue(answer(keep).contains("Do you want to continue."));
			// rowCount - 1 is the row added by this pass.
			waitFor(() -> app.putCount == 0 && "Cancelled".equals(app.progressBar[app.rowCount - 1].getString()));
			assertEquals("server copy", Files.readString(uploads.resolve("SUSE.pdf")));
		}
		choose(known);
		// Answering YES to the first dialog replaces the file, and that dialog's message names it.
		String warning = answer(JOptionPane.YES_OPTION);
		assertTrue(warning.contains("\"SUSE.pdf\" already exists on server."), warning);
		assertEquals("Uploads completed.", answer(JOptionPane.OK_OPTION));
		assertArrived(known);
	}

	@Test
	void cancelStopsTheRunningUploadAndDeletesThePartFile() throws Exception {
		choose(file("large.bin", 24000000));
		// Waits until row 0 exists and shows a percentage, so the cancel lands during the
		// transfer.
		waitFor(() -> app.progressBar[0] != null && app.progressBar[0].getString().endsWith("%"));
		SwingUtilities.invokeAndWait(app.cancelButton[0]::doClick);
		waitFor(() -> "Cancelled".equals(app.progressBar[0].getString()));
		// The cancel is expected to send DELE for the partly written file and to leave no copy
		// behind.
		waitFor(() -> commands.contains("DELE large.bin"));
		waitFor(() -> !Files.exists(uploads.resolve("large.bin")));
	}

	@Test
	void cancelledQueuedFileIsNeverSent() throws Exception {
		File queued = file("queued.bin", 100);
		File next = file("next.bin", 200);
		// The 4,000,000-byte first file takes about 2 seconds at the server's rate, which keeps
		// the third row queued long enough to be cancelled.
		choose(file("first.bin", 4000000), next, queued);
		waitFor(() -> app.progressBar[2] != null);
		SwingUtilities.invokeAndWait(app.cancelButton[2]::doClick);
		waitFor(() -> app.listCounter == 3);
		app.uploaderArray[0].join(30000);
		assertArrived(next);
		assertEquals("Cancelled", app.progressBar[2].getString());
		assertFalse(Files.exists(uploads.resolve("queued.bin")));
	}

	@Test
	void clearRemovesTheFinishedRows() throws Exception {
		choose(file("cleared.bin", 100));
		assertEquals("Uploads completed.", answer(JOptionPane.OK_OPTION));
		waitFor(() -> app.putCount == 0);
		// One finished upload leaves exactly one row in the box.
		assertEquals(1, app.box.getComponentCount());
		SwingUtilities.invokeAndWait(app.clearFileButton::doClick);
		assertEquals(0, app.box.getComponentCount());
	}

	@Test
	void closingTheWindowDisconnects() {
		// A connection must exist first, so that closing the window has a session to QUIT.
		assertTrue(app.connectionChecking());
		for (WindowListener listener : frame.getWindowListeners())
			listener.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		assertNull(app.ftpClient);
		assertTrue(commands.contains("QUIT"), commands.toString());
	}

	@Test
	void wrapperRefusesInjectionAndChecksReplyCodes() throws Exception {
		FtpClientWrapper client = new FtpClientWrapper("127.0.0.1", port);
		client.login("demo", "secret");
		// The CR LF would have put a second command on the control connection; the wrapper must
		// refuse, and the server must have logged neither DELE nor RMD.
		assertFalse(client.deleteFile("uploads\r\nRMD uploads"));
		assertFalse(commands.stream().anyMatch(line -> line.startsWith("DELE") || line.startsWith("RMD")));
		client.closeServer();
		for (String reply : new String[] { "2", "abc ok", "550 no", "250 ok" }) {
			FtpClientWrapper replied = new FtpClientWrapper() {
				public String getResponseString() {
					return reply;
				}
			};
			// isValidResponse is expected to accept only replies that start with 250, so a short
			// reply, non-digits and 550 are all refused.
			assertEquals(reply.startsWith("250"), replied.isValidResponse(), reply);
		}
	}
}
