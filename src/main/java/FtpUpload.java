/*
 * Lets a user pick local files and uploads them to an FTP server one at a time, with a row per
 * file in a scrolling column showing its label, a progress bar and a cancel button. Picked paths
 * are joined with commas in a hidden text field. uploadFiles checks the login fields, warns about
 * names already listed for the server, builds the rows and appends the paths to pathQueue.
 * putFileInitiator takes the head of pathQueue and starts a thread running uploadFile, which
 * streams the file and then calls putFileInitiator again, so uploads chain strictly one after
 * another. The threads and the Swing listeners share pathQueue, the row counters and the
 * comma-joined cancel strings.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

public class FtpUpload extends JApplet {

	private static final long serialVersionUID = 1L;
	/**
	 * Bytes read per chunk; the row's progress bar is updated once per chunk.
	 */
	public static int BUFFER_SIZE = 10240;
	/**
	 * Sizes every per-row array below, so the row indexes that rowCount hands out must stay below
	 * it.
	 */
	public static int MAX_NUM_FILES = 200;
	public static int HSIZE = 220;
	public static int VSIZE = 420;

	protected JTextField userNameField = new JTextField(30);
	protected JPasswordField passwordField = new JPasswordField(30);
	protected JTextField hostField = new JTextField(30);
	protected JTextField fileField = new JTextField(25);
	protected JButton fileButton;
	protected JButton clearFileButton;

	protected JFileChooser fileChooser = new JFileChooser();
	protected FtpClientWrapper ftpClient;

	/**
	 * Set after a successful login in connect or connectionChecking and cleared by disconnect;
	 * while it is true, both login methods return at once and reuse the session.
	 */
	private boolean connected = false;
	Color backgColor = Color.WHITE;
	String fileName = "";
	/**
	 * Comma-joined paths of the current selection; uploadFiles adds a trailing comma before
	 * building rows and queueing.
	 */
	String chosenPaths = "";
	/**
	 * Comma-terminated paths still to upload; putFileInitiator takes entries from the front.
	 */
	String pathQueue = "";
	/**
	 * Labels of queued rows cancelled before their upload began, each followed by a comma;
	 * uploadFile matches its own label against it to skip the file.
	 */
	String cancelFileList = "";
	/**
	 * Indexes of cancelled rows as text such as "3,5,", read back by clearFile.
	 */
	String cancelledRows = "";
	String hostIP = "192.168.1.33";
	String userName = "";
	String password = "";
	/**
	 * Checked with contains against file names to decide whether to warn that a file already
	 * exists on the server.
	 */
	String serverFileList = "[SUSE.pdf, ftp-php.pdf]";
	/**
	 * Per-batch copy of serverFileList that uploadFile checks; emptied when the user agrees to
	 * replace all files, so the per-file question is not asked.
	 */
	String uploadingServerFileList = "[]";
	String initialDir = "";
	int port = 21;
	int filesCount = 0;
	/**
	 * Next free row index; rows and queue entries are created in the same order, so row i belongs
	 * to the i-th queued path.
	 */
	int rowCount = 0;
	/**
	 * 1 while uploadFile is running and 0 otherwise; uploadFiles and clearFile read it.
	 */
	int putCount = 0;
	/**
	 * Number of queue entries taken so far, incremented by each uploader thread.
	 */
	int listCounter = 0;
	/**
	 * Row index of the upload in progress, copied from listCounter before the thread increments
	 * it.
	 */
	int fileCounter = 0;
	int cancelCounter = 0;
	/**
	 * Nonzero when the running upload's cancel button was pressed; uploadFile checks it before
	 * writing each chunk.
	 */
	int cancelUploadingCounter = 0;
	Container contents = null;
	Thread createPanelThread = null;
	/**
	 * Only slot 0 is used, holding the most recently started uploader thread.
	 */
	Thread[] uploaderArray = new Thread[MAX_NUM_FILES];
	Thread[] singleArray = new Thread[MAX_NUM_FILES];
	JScrollPane scrollPane = null;
	JPanel[] detailPanel = new JPanel[MAX_NUM_FILES];
	JPanel[] detailPanelMain = new JPanel[MAX_NUM_FILES];
	JTextArea[] monitorTextArea = new JTextArea[MAX_NUM_FILES];
	JProgressBar[] progressBar = new JProgressBar[MAX_NUM_FILES];
	JButton[] cancelButton = new JButton[MAX_NUM_FILES];
	ActionListener[] lstCancel = new ActionListener[MAX_NUM_FILES];

	/**
	 * Vertical column holding the file rows, shown inside scrollPane.
	 */
	Box box = new Box(BoxLayout.Y_AXIS);

	/**
	 * Runs the applet in a JFrame; the stub is set before init because init reads parameters and
	 * images through the applet stub.
	 */
	public static void main(String[] args) {
		FtpUpload ftpApplet = new FtpUpload();
		ftpApplet.setStub(new AppletHost());
		ftpApplet.init();

		JFrame frame = new JFrame("FTP Applet");
		frame.setContentPane(ftpApplet);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Closing the window disconnects the FTP session before the frame's exit-on-close ends the
		// program.
		frame.addWindowListener(ftpApplet.windowCloser);
		frame.setBounds(1, 1, HSIZE, VSIZE);
		frame.setSize(HSIZE, VSIZE);
		frame.setVisible(true);
	}

	public void init() {

		// Parameter values replace the field defaults; host, user and password prefill the fields
		// that the login methods read.
		hostIP = getParameter("hostIP");
		userName = getParameter("userName");
		password = getParameter("password");
		initialDir = getParameter("initialDir");

		uploadPanel(hostIP, userName, password);
	}

	/**
	 * Builds the window: the buttons go NORTH and the scroll pane CENTER; filePanel is added first
	 * with the default CENTER constraint and the scroll pane then takes that slot.
	 */
	protected void uploadPanel(String hostIP, String userName, String password) {

		contents = this.getContentPane();
		contents.setLayout(new BorderLayout());

		fileButton = new JButton(new ImageIcon(getImage(getCodeBase(),
				"/images/upload.gif")));
		fileButton.setBackground(backgColor);
		fileButton.setBorderPainted(false);

		clearFileButton = new JButton(new ImageIcon(getImage(getCodeBase(),
				"/images/clear.gif")));
		clearFileButton.setBackground(backgColor);
		clearFileButton.setBorderPainted(false);

		hostField.setText(hostIP);
		userNameField.setText(userName);
		passwordField.setText(password);

		JPanel filePanel = new JPanel();
		filePanel.setBorder(new EmptyBorder(-5, -5, -5, -5));
		filePanel.add(fileField);
		filePanel.setBackground(backgColor);
		contents.add(filePanel);
		// The field is never shown; it only stores the comma-joined selected paths that pathCount
		// and uploadFiles read.
		fileField.setVisible(false);

		JPanel controlPanel = new JPanel();
		controlPanel.setBorder(new EmptyBorder(-5, -5, -5, -5));
		fileButton.addActionListener(this.lstFile);
		controlPanel.add(fileButton);
		clearFileButton.addActionListener(this.clearFile);
		clearFileButton.setDefaultCapable(true);
		controlPanel.add(clearFileButton);
		controlPanel.setBackground(backgColor);

		contents.add(controlPanel, BorderLayout.NORTH);

		// Slot 0 gets a panel up front so clearFile can call createRemovePanel(0) before any file
		// has been picked.
		detailPanel[0] = new JPanel();
		detailPanel[0].setBackground(Color.WHITE);

		scrollPane = new JScrollPane(box);
		scrollPane.setBackground(Color.WHITE);
		scrollPane.setPreferredSize(new Dimension(320, 320));
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVisible(true);
		contents.add(scrollPane, BorderLayout.CENTER);

		// Hiding and showing the container again makes Swing lay out and repaint the newly added
		// children.
		contents.setVisible(false);
		contents.setVisible(true);

		contents.setBackground(backgColor);
		initLookAndFeel(contents);
		setBounds(1, 1, HSIZE, VSIZE);
		setSize(HSIZE, VSIZE);
		setVisible(true);
		repaint();
	}

	WindowListener windowCloser = new WindowAdapter() {
		public void windowClosing(WindowEvent event) {
			disconnect();
		}
	};

	/**
	 * Removes finished rows from the column: indexes 0 to fileCounter-1, plus fileCounter itself
	 * when no upload is running, then every index in cancelledRows. For example, with fileCounter
	 * 2 and putCount 0 it removes rows 0, 1 and 2; rows still queued stay unless they were
	 * cancelled.
	 */
	ActionListener clearFile = new ActionListener() {
		public void actionPerformed(ActionEvent arg0) {

			scrollPane.setBackground(Color.WHITE);

			int id = 0;
			int maxFiles = fileCounter;
			if (putCount == 0)
				maxFiles = maxFiles + 1;
			while (id != maxFiles) {
				createRemovePanel(id);
				id = id + 1;
			}

			String cancelListvar = cancelledRows;
			// Parses cancelledRows one number at a time; "3,5," removes row 3, then row 5, and
			// leaves an empty string that ends the loop, while a last number without a comma goes
			// through the else branch.
			while (cancelListvar.length() > 0) {
				if (cancelListvar.indexOf(",") >= 0) {
					int removeIndex = Integer.parseInt(cancelListvar.substring(0,
							cancelListvar.indexOf(",")));
					cancelListvar = cancelListvar.substring(
							cancelListvar.indexOf(",") + 1,
							cancelListvar.length());
					createRemovePanel(removeIndex);
				} else {
					int lastIndex = Integer.parseInt(cancelListvar);
					cancelListvar = "";
					createRemovePanel(lastIndex);
				}
			}
		}
	};

	/**
	 * Rebuilds the slot's text area, progress bar and cancel button in the arrays and adds them to
	 * the slot's panel, then takes that panel out of box; only the removal changes what is shown.
	 * detailPanel[id] must already exist. Scroll bars are then switched off.
	 */
	protected void createRemovePanel(int id) {

		detailPanel[id].setBorder(new EmptyBorder(5, 5, 5, 5));
		detailPanel[id].setSize(100, 50);
		detailPanel[id].setBounds(5, 5, 5, 5);
		detailPanel[id].setBackground(Color.WHITE);

		monitorTextArea[id] = new JTextArea(1, 12);
		progressBar[id] = new JProgressBar();
		cancelButton[id] = new JButton(new ImageIcon(getImage(
				getCodeBase(), "/images/cancel.gif")));

		monitorTextArea[id].setEditable(false);
		cancelButton[id].addActionListener(new ButtonListener());

		detailPanel[id].add(monitorTextArea[id]);
		progressBar[id].setStringPainted(true);
		progressBar[id].setBorder(new BevelBorder(BevelBorder.LOWERED,
				Color.white, Color.white));
		progressBar[id].setString("Queued");
		detailPanel[id].add(progressBar[id]);
		detailPanel[id].add(new JLabel("   "));
		cancelButton[id].setDefaultCapable(true);
		cancelButton[id].setMnemonic(KeyEvent.VK_G); // g is short cut key
		detailPanel[id].add(cancelButton[id]);
		detailPanel[id].add(new JLabel(" "));
		box.remove(detailPanel[id]);

		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setVisible(true);
	}

	ActionListener lstFile = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {

			initLookAndFeel(fileChooser);
			fileChooser.setMultiSelectionEnabled(true);
			// A cancelled dialog yields an empty array, so filesCount becomes 0 and uploadFiles
			// still runs, prompting for a file if the field is empty.
			int chosen = fileChooser.showOpenDialog(null);

			File[] files = chosen == JFileChooser.APPROVE_OPTION ? fileChooser
					.getSelectedFiles() : new File[0];
			appendPaths(files);
			// Overwrites rather than adds to the count, so it tracks only the latest selection.
			filesCount = files.length;
			uploadFiles();
		}
	};

	/**
	 * Appends each path to the hidden field with a comma separator; an empty field and files a and
	 * b give "a,b".
	 */
	private void appendPaths(File[] files) {

		int listSize = files.length;
		if (files.length > 0) {
			for (int i = 0; i < listSize; i++) {
				String path = files[i].getPath();
				String text = fileField.getText();
				if (text.equals("")) {
					fileField.setText(path);
				} else {
					fileField.setText(text + ',' + path);
				}
			}
		}
	}

	/**
	 * Returns the text after the last backslash, or else after the last slash. "C:\docs\a.txt"
	 * gives "a.txt", a path with neither separator gives an empty string, and an empty path gives
	 * null.
	 */
	public String fileName(String path) {

		int ind;
		String result = "";

		ind = path.lastIndexOf("\\");
		if (ind < 0) {
			ind = path.lastIndexOf("/");
		}
		if (ind >= 0) {
			result = path.substring(ind + 1, path.length());
		}

		if (path.length() == 0) {
			result = null;
		}
		return result;
	}

	/**
	 * Adds count rows to box starting at rowCount, taking one comma-terminated path per row, so
	 * fileArguments must hold at least count entries. With rowCount 2 and "x/a,x/b," it builds
	 * rows 2 and 3 labelled "3. a" and "4. b" and sets rowCount to 4. The do-while builds at least
	 * one row.
	 */
	protected JScrollPane createPanel(String fileArguments, int count) {

		int id = rowCount;
		int j = 0;
		String filename;

		do {
			filename = fileName(fileArguments.substring(0,
					fileArguments.indexOf(",")));
			fileArguments = fileArguments.substring(
					fileArguments.indexOf(",") + 1, fileArguments.length());

			detailPanel[id] = new JPanel();
			detailPanel[id].setBorder(new EmptyBorder(-5, -5, -5, -5));
			detailPanel[id].setSize(200, 100);
			detailPanel[id].setBackground(Color.WHITE);

			monitorTextArea[id] = new JTextArea(1, 12);
			progressBar[id] = new JProgressBar();
			cancelButton[id] = new JButton(new ImageIcon(getImage(
					getCodeBase(), "/images/cancel.gif")));
			cancelButton[id].setBackground(backgColor);
			cancelButton[id].setBorderPainted(false);

			monitorTextArea[id].setEditable(false);
			cancelButton[id].addActionListener(new ButtonListener());

			detailPanel[id].add(monitorTextArea[id]);
			progressBar[id].setStringPainted(true);
			progressBar[id].setBorder(new BevelBorder(BevelBorder.LOWERED,
					Color.white, Color.white));
			progressBar[id].setString("Queued");
			detailPanel[id].add(progressBar[id]);
			detailPanel[id].add(new JLabel("   "));
			cancelButton[id].setDefaultCapable(true);
			cancelButton[id].setMnemonic(KeyEvent.VK_G); // g is short cut key
			detailPanel[id].add(cancelButton[id]);
			detailPanel[id].add(new JLabel(" "));
			box.add(detailPanel[id]);
			// The label text set here is what ButtonListener later copies into cancelFileList, so
			// it must come from rowText with the same row index.
			monitorTextArea[id].append(rowText(id, filename));
			monitorTextArea[id].repaint();

			j = j + 1;
			id = id + 1;
		} while (j != count);

		rowCount = id;
		scrollPane.setBackground(Color.WHITE);
		scrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setPreferredSize(new Dimension(320, 320));
		scrollPane.setVisible(true);

		return scrollPane;
	}

	/**
	 * Finds the pressed button by scanning rows from the current upload to rowCount; earlier rows
	 * have already finished. The current row only raises cancelUploadingCounter for uploadFile to
	 * see, while a queued row is marked Cancelled right away and its label is queued for skipping.
	 */
	final class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			int i = fileCounter;
			while (i <= rowCount) {
				if (event.getSource() == cancelButton[i]) {
					cancelButton[i].setEnabled(false);

					// The leading comma keeps one index from matching inside another: for
					// cancelledRows "11,", ",11," does not contain ",1,", so row 1 is still added.
					if (!("," + cancelledRows).contains("," + i + ","))
						cancelledRows = cancelledRows + i + ","; 

					if (i == fileCounter) {
						cancelUploadingCounter = 1;
					} else {
						progressBar[i].setString("Cancelled");
						String text = monitorTextArea[i].getText();
						cancelFileList = cancelFileList + text + ",";
					}
				}
				i = i + 1;
			}
		}
	}

	/**
	 * Counts the comma-separated entries in the hidden field by adding a comma and cutting up to
	 * each comma: "a,b" becomes "a,b,", then "b," (1), then "" (2). An empty field still counts 1.
	 */
	public int pathCount() {
		String text = fileField.getText();
		String rest = text + ",";
		int count = 0;
		do {
			rest = rest.substring(rest.indexOf(",") + 1, rest.length());
			count = count + 1;
		} while (rest.indexOf(",") > 0);
		return count;
	}

	/**
	 * Runs on the Swing event thread after each file choice; a connection check must pass before
	 * any row is built or any path is queued.
	 */
	public void uploadFiles() {

		chosenPaths = fileField.getText();

		if (chosenPaths.length() == 0) { // to check null file
			JOptionPane.showMessageDialog(fileField,
					"Please choose a file.");
			fileButton.setEnabled(true); 
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} else {

			if (connectionChecking()) {
				chosenPaths = fileField.getText();
				String argument = chosenPaths + ",";
				String fileArguments = "";
				String fileString = "";

				// Collects the names of the chosen files that appear in serverFileList, joined
				// with ", ", for one combined warning.
				do { // to get file name

					fileString = fileName(argument.substring(0,
							argument.indexOf(",")));

					// to check availability of file
					if (serverFileList.contains(fileString)) {
						fileArguments = fileArguments + fileString + ", ";
					}
					argument = argument.substring(argument.indexOf(",") + 1,
							argument.length());

				} while (argument.indexOf(",") > 0);

				int retID = -1;

				uploadingServerFileList = serverFileList;
				if (!fileArguments.equals("")) {
					// Cuts the trailing ", " by truncating at the last comma.
					fileArguments = fileArguments.substring(0,
							fileArguments.lastIndexOf(","));
					retID = JOptionPane
							.showConfirmDialog(
									hostField,
									"Uploading files \""
											+ fileArguments
											+ "\" already exists on server. \n Do you want to replace all files.");
				}

				// Agreeing to replace all empties the per-batch list, so uploadFile's existence
				// check later finds none of these names.
				if (retID == JOptionPane.YES_OPTION) {
					uploadingServerFileList = "";
				}

				// The trailing comma lets createPanel and putFileInitiator cut every entry, the
				// last one included, at a comma.
				chosenPaths = chosenPaths + ",";
				try {
					createPanelThread = new Thread() {
						public synchronized void run() {

							// The entry count is read before the field is cleared, since pathCount
							// reads the field.
							int num1 = pathCount();
							fileField.setText("");

							JScrollPane sPane = createPanel(chosenPaths, num1);
							contents.add(sPane);
							contents.setVisible(false);
							contents.setVisible(true);
						}
					};
					createPanelThread.start();
					createPanelThread.setPriority(Thread.MAX_PRIORITY);
					// Joining blocks until the rows exist, so every queued path has a row before
					// any upload can index it.
					createPanelThread.join();
				} catch (Exception te) {
					System.out.println("Exception in createPanelThread: " + te);
				}

				// A non-empty queue means the chain is running, so paths are appended. An empty
				// queue while an upload is running is replaced, and that upload's closing
				// putFileInitiator call picks it up. Otherwise the chain is idle and is started
				// here.
				int num = pathfileCount(); 
				if (num != 0) {
					pathQueue = pathQueue + chosenPaths;
				} else if (num == 0 && putCount == 1) {
					pathQueue = chosenPaths;
				} else {
					pathQueue = chosenPaths;
					putFileInitiator();
				}
				fileButton.setEnabled(true);
				clearFileButton.setEnabled(true);
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			} else {
				fileButton.setEnabled(true);
				clearFileButton.setEnabled(true);
				this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	/**
	 * Counts comma-terminated entries: "a,b," gives 2 and an empty queue gives 0.
	 */
	public int pathfileCount() { // counts the queued paths in pathQueue
		String pathfile = pathQueue;
		int count = 0;
		if (pathfile.length() == 0) {
			return count;
		}
		do {
			pathfile = pathfile.substring(pathfile.indexOf(",") + 1,
					pathfile.length());
			count = count + 1;
		} while (pathfile.indexOf(",") > 0);
		return count;
	}

	/**
	 * Starts the upload of the head of pathQueue on a new thread, or ends the chain when the queue
	 * is empty. When no connection can be made, the head entry is dropped, listCounter still
	 * advances to keep rows and entries aligned, and the next entry is tried.
	 */
	protected void putFileInitiator() {

		int count = pathfileCount();

		try {
			if (count != 0) {
				if (connect()) {
					// Set before the thread starts because the thread passes it to uploadFile and
					// ButtonListener uses it to tell the running row from queued ones.
					fileCounter = listCounter;
					uploaderArray[0] = new Thread() {
						public void run() {
							listCounter = listCounter + 1;
							String allPath = pathQueue.substring(0,
									pathQueue.indexOf(","));
							String fName = fileName(allPath);
							pathQueue = pathQueue.substring(pathQueue
									.indexOf(",") + 1,
									pathQueue.length());
							uploadFile(allPath, fName, fileCounter);
						}
					};
					uploaderArray[0].start();
				} else { // no connection for this file: go on with the next
					listCounter = listCounter + 1;
					pathQueue = pathQueue.substring(pathQueue
							.indexOf(",") + 1, pathQueue.length());
					putFileInitiator();
				}
			}
			fileButton.setEnabled(true);
			clearFileButton.setEnabled(true);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} catch (Exception re) {

			fileButton.setEnabled(true);
			clearFileButton.setEnabled(true);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	// the row's text: its number and the file name, shortened
	protected String rowText(int putfileCounter, String filename) {
		// A label over 19 characters keeps its first 19 and gains "...", so a 22-character label
		// becomes 22 characters again, ending in "...".
		String fname = putfileCounter + 1 + ". "
				+ filename;

		if (fname.length() > 19) // To avoid text wrapping
			fname = fname.substring(0, 19) + "...";
		return fname;
	}

	/**
	 * Runs on an uploader thread. It first drops this row's label from cancelFileList and skips
	 * the file if it was there; otherwise it may ask about overwriting, streams the file in
	 * BUFFER_SIZE chunks while updating the row, and always ends by calling putFileInitiator to
	 * continue the chain.
	 */
	protected String uploadFile(String allFilePath, String
			filename, int putfileCounter) {

		boolean errorStatus = false;
		fileButton.setEnabled(true);
		clearFileButton.setEnabled(true);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		putCount = 1;
		cancelCounter = 0;
		String cnclFileList = "";

		if (cancelFileList.length() != 0) {
			String str = cancelFileList;
			String fname = rowText(putfileCounter, filename);

			// Rebuilds cancelFileList without the entries equal to this row's label and counts the
			// matches in cancelCounter.
			do {
				String entry = str.substring(0, str.indexOf(","));
				str = str.substring(str.indexOf(",") + 1, str.length());

				if (fname.equals(entry)) {
					cancelCounter = cancelCounter + 1;
				} else {
					cnclFileList = cnclFileList + entry + ",";
				}
			} while (str.indexOf(",") > 0);
			cancelFileList = cnclFileList;
		} // end if

		if (cancelCounter == 0) {

			int overWrite = JOptionPane.YES_OPTION;
			if (uploadingServerFileList.contains(filename)) {
				overWrite = JOptionPane
						.showConfirmDialog(
								hostField,
								"Uploading File \""
										+ filename
										+ "\" already exists on server. Do you want to continue.");

			}

			byte[] buffer = new byte[BUFFER_SIZE];
			int read = 0;
			long total = 0;
			int per = 0;
			try {
				File file = new File(allFilePath);
				long fSize = file.length(); 
				FileInputStream in = new FileInputStream(
						allFilePath);
				// Declining the overwrite leaves out null, so no remote file is opened and the
				// loop stops on its first chunk.
				OutputStream out = overWrite == JOptionPane.YES_OPTION ? ftpClient
						.put(filename) : null;
				progressBar[putfileCounter].setMaximum(100);

				if (progressBar[putfileCounter].getString()
						.indexOf("Cancelled") == -1) {

					// Uploads the file until it ends or the upload is cancelled
					while ((read = in.read(buffer)) >= 0) {

						if (cancelUploadingCounter != 0) {
							errorStatus = true;
							break;
						}
						if (overWrite == JOptionPane.YES_OPTION) {
							out.write(buffer, 0, read); 
							total = total + read;
							// Percent uses long arithmetic: 5120 of 20480 bytes gives 25. An empty
							// file ends the loop on its first read, so the division never runs
							// with fSize 0.
							per = Math.round(total * 100 / fSize);
							progressBar[putfileCounter].setValue(per);
							progressBar[putfileCounter]
									.setString(per + " %");
						} else {
							errorStatus = true;
							break;
						}

					}
					// To Check uploading for file is cancel  or completed and the print message accordingly
					if (cancelUploadingCounter != 0) {
						progressBar[putfileCounter]
								.setString("Cancelled");
						cancelUploadingCounter = 0;
						filesCount = filesCount - 1;

					} else if (overWrite == JOptionPane.YES_OPTION) {
						progressBar[putfileCounter]
								.setString("Complete");
						filesCount = filesCount - 1;
					} else {
						progressBar[putfileCounter]
								.setString("Cancelled");
						filesCount = filesCount - 1;
					}
				}
				if (out != null)
					out.close();
				in.close();

				// After the selection's last file finishes without a cancel or a decline, it shows
				// a message and asks the page to run a script through a javascript: URL; a
				// MalformedURLException is ignored, leaving the dialog as the only signal.
				if (filesCount == 0 && !errorStatus) {
					JOptionPane.showMessageDialog(null,
							"Uploads completed.");

					try {
						this.getAppletContext().showDocument(
								new URL("javascript:OnFTPUploadComplete(); "));
					} catch (MalformedURLException ex) {
					}

				} else if (errorStatus && out != null) {
					ftpClient.deleteFile(filename);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Clearing the session makes the next putFileInitiator call log in again through
				// connect.
				disconnect(); // the next upload opens a new connection
			}
		}

		// putCount is reset before continuing, so uploadFiles sees no running upload if the queue
		// turns out empty.
		putCount = 0;
		putFileInitiator();
		return null;
	}

	/**
	 * Sets the system look and feel for the whole program and refreshes the given component tree;
	 * a failure is printed and the tree is still refreshed.
	 */
	protected void initLookAndFeel(Container container) {

		try {
			UIManager.setLookAndFeel(UIManager
					.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		SwingUtilities.updateComponentTreeUI(container);
	}

	protected void setButtonStates(boolean connectMode) {
		fileButton.setEnabled(connectMode);
		clearFileButton.setEnabled(connectMode);
	}

	/**
	 * Logs in on demand from putFileInitiator, reusing a live session. The host field may end in
	 * ":port" with digits only, such as "host:2121", which gives host "host" and port 2121, while
	 * a bare host uses port 21. It runs login, binary mode, a change to initialDir and PASV in
	 * that order, and any exception quietly returns false.
	 */
	protected boolean connect() {
		if (connected)
			return true; 

		setButtonStates(false);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		String username = userNameField.getText();
		if (username.length() == 0) {
			setButtonStates(true);
			JOptionPane.showMessageDialog(userNameField,
					"Please enter Username.");
			return false;
		}

		String pass = new String(passwordField.getPassword());
		String hostNameString = hostField.getText();

		String portNumStr = "21";
		if (hostNameString.indexOf(":") == -1) {
			port = 21; 
		} else {
			if (((hostNameString.indexOf(":")) + 1) == hostNameString.length()) {
				JOptionPane.showMessageDialog(hostField,
						"Please enter valid Host IP Address.");
				return false;
			}
			portNumStr = hostNameString.substring(hostNameString.indexOf(":") +
					1, hostNameString.length()); // to get port number
			hostNameString = hostNameString.substring(0,
					hostNameString.indexOf(":")); // to get Host Name or IP Address
		}

		for (int intIndex = 0; intIndex < portNumStr.length(); intIndex++) {
			if (!Character.isDigit(portNumStr.charAt(intIndex))) { // check validation for port number
				JOptionPane.showMessageDialog(hostField,
						"Please enter valid Host IP Address.");
				return false;
			}
		}

		port = Integer.parseInt(portNumStr); // convert to integer

		if (hostNameString.length() == 0) {
			setButtonStates(true);
			return false;
		}
		try {
			ftpClient = new FtpClientWrapper(hostNameString, port);
			ftpClient.login(username, pass);
			ftpClient.binary(); // set transfer type to binary
			ftpClient.cd(initialDir); 
			ftpClient.sendServer("PASV");
			connected = true;
			return true;
		} catch (Exception ex) {
			setButtonStates(true);
		}
		return false;

	}

	/**
	 * Same host and port parsing as connect, but it also requires a dotted numeric address and a
	 * password, opens the server and reads its greeting before logging in, and reports failures in
	 * dialogs. On success it sets connected, so later connect calls reuse this session.
	 */
	protected boolean connectionChecking() {
		if (connected)
			return true;

		String hostNameString = hostField.getText();

		String portNumStr = "21";
		if (hostNameString.indexOf(":") == -1) {
			port = 21; 
		} else {
			if (((hostNameString.indexOf(":")) + 1) == hostNameString.length()) {
				JOptionPane.showMessageDialog(hostField,
						"Please enter valid Host IP Address.");
				return false;
			}
			portNumStr = hostNameString.substring(hostNameString.indexOf(":") +
					1, hostNameString.length()); 
			hostNameString = hostNameString.substring(0,
					hostNameString.indexOf(":")); 
		}

		for (int intIndex = 0; intIndex < portNumStr.length(); intIndex++) {
			if (!Character.isDigit(portNumStr.charAt(intIndex))) { // for port validation
				JOptionPane.showMessageDialog(hostField,
						"Please enter valid Host IP Address.");
				return false;
			}
		}

		port = Integer.parseInt(portNumStr); 

		if (hostNameString.length() == 0) {
			setButtonStates(true);
			JOptionPane.showMessageDialog(hostField,
					"Please enter Host IP Address.");
			return false;
		}

		if (!IP_PATTERN.matcher(hostNameString).matches()) { // Test whether this matcher's region matches the pattern.
			JOptionPane.showMessageDialog(hostField,
					"Please enter valid Host IP Address.");
			return false;
		}

		String username = userNameField.getText();
		if (username.length() == 0) {
			setButtonStates(true);
			JOptionPane.showMessageDialog(userNameField,
					"Please enter Username.");
			return false;
		}

		String pass = new String(passwordField.getPassword());
		if (pass.length() == 0) {
			setButtonStates(true);

			JOptionPane.showMessageDialog(passwordField,
					"Please enter Password.");
			return false;
		}
		try {
			ftpClient = new FtpClientWrapper();
			ftpClient.openServer(hostNameString, port);
			ftpClient.getResponseString();

			ftpClient.login(username, pass);
			ftpClient.binary(); 
			ftpClient.cd(initialDir); 
			ftpClient.sendServer("PASV");
			connected = true;
			return true;
		} catch (Exception ex) {
			setButtonStates(true);
			JOptionPane.showMessageDialog(
					hostField,
					"FTP server refused connection. [" + ex.getMessage()
							+ "]");
		}
		return false;

	}

	/**
	 * Each of the four parts must be a number from 0 to 255 with at most three digits; a part of
	 * 256 fails, and since matches() is used, any extra text such as a host name is refused.
	 */
	private static final Pattern IP_PATTERN = Pattern
			.compile("\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b");

	/**
	 * Does nothing without a client; otherwise it closes the session, prints any error, and clears
	 * the client and the flag, so the next connect opens a new session.
	 */
	protected void disconnect() {
		if (ftpClient != null) {
			try {
				ftpClient.closeServer();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			ftpClient = null;
			connected = false;

		}
	}
}
