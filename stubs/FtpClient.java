// Stand-in for the JDK 6 internal class sun.net.ftp.FtpClient, which today's JDK
// no longer has. Only the members that FtpUpload and FtpClientWrapper call; the
// protocol itself is handed to the commons-net FTPClient, with passive data
// connections.
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpClient {

	protected final FTPClient ftp = new FTPClient();

	public FtpClient() {
	}

	public FtpClient(String host, int port) throws IOException {
		openServer(host, port);
	}

	public void openServer(String host, int port) throws IOException {
		ftp.connect(host, port);
		if (ftp.getReplyCode() >= 300) {
			IOException refused = new IOException(getResponseString());
			ftp.disconnect();
			throw refused;
		}
	}

	// the last reply, its code first
	public String getResponseString() {
		return ftp.getReplyString();
	}

	public void login(String user, String password) throws IOException {
		check(ftp.login(user, password));
	}

	public void binary() throws IOException {
		check(ftp.setFileType(FTP.BINARY_FILE_TYPE));
	}

	public void cd(String dir) throws IOException {
		check(ftp.changeWorkingDirectory(dir));
	}

	// "PASV" asks for passive data connections: each transfer then sends its own,
	// and no data port is left open for the server to time out
	public void sendServer(String cmd) throws IOException {
		if (cmd.equals("PASV"))
			ftp.enterLocalPassiveMode();
		else
			issueCommand(cmd);
	}

	// sends one command and reads its reply
	public int issueCommand(String cmd) throws IOException {
		return ftp.sendCommand(cmd);
	}

	// closing the stream reads the transfer's reply
	public OutputStream put(String name) throws IOException {
		OutputStream out = ftp.storeFileStream(name);
		check(out != null);
		return new FilterOutputStream(out) {
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				super.close();
				ftp.completePendingCommand();
			}
		};
	}

	public void closeServer() throws IOException {
		if (ftp.isConnected()) {
			ftp.logout();
			ftp.disconnect();
		}
	}

	private void check(boolean accepted) throws IOException {
		if (!accepted)
			throw new IOException(getResponseString());
	}
}
