import java.io.IOException;

class FtpClientWrapper extends FtpClient {

	public FtpClientWrapper(String host, int port) throws IOException {
		super(host, port);
	}

	public FtpClientWrapper() {
		super();
	}

	public boolean deleteFile(String path) throws IOException {
		// a line break in the path would let it inject further FTP commands
		if (path != null && (path.indexOf('\r') >= 0 || path.indexOf('\n') >= 0)) {
			return false;
		}
		issueCommand("DELE " + path);
		return isValidResponse();
	}

	// true when the last reply carries a 2xx code
	public boolean isValidResponse(){
		try{
			int code = getResponseCode();
			return code >= 200 && code < 300;
		}
		catch(Exception e){
			// Any failure to read or parse the code counts as unsuccessful.
			return false;
		}

	}

	public int getResponseCode() throws NumberFormatException {
		// The code is the reply's first three characters; a shorter reply throws
		// StringIndexOutOfBoundsException, non-digits NumberFormatException.
		return Integer.parseInt(getResponseString().substring(0, 3));
	}

}
