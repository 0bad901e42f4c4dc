/*
 * Applies or rolls back a patch to an Apache install from a gzip-compressed tar archive, with the
 * user confirming steps and giving the Apache home on standard input. main checks INFOHOME, parses
 * the arguments, reads the Apache home and checks the backup folder, then applies or rolls back.
 * Applying backs up every file that the archive and the updateFile.cfg tasks will touch, then
 * extracts the archive, creates its symbolic links and edits conf files; any exception in these
 * steps starts a rollback. Rollback deletes the files listed in the archive, copies the backup
 * back and removes folders left empty. Nothing reaches the log file until createLogFile has opened
 * it.
 */
import com.ice.tar.TarEntry;
import com.ice.tar.TarHeader;
import com.ice.tar.TarInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * The class is used to backup/rollback specified file from client or server side.
 */
public class PatchForApache {
	/**
	 * formatPath turns backslashes into this separator and adds it to the end of folder paths, so
	 * folders can be joined to relative names by plain string concatenation.
	 */
	private static final String PATH_SEPARATOR = "/";
	
	/**
	 * The date format for log files
	 */
	private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("[yyyy/MM/dd HH:mm]	");
	
	/*
	 * To indicate the exit flag
	 */
	private static final String STR_EXIT = "exit";
	/*
	 * Config file listing the Apache conf file updates
	 */
	private static final String UPDATE_LIST_FILE = "updateFile.cfg";
	/**
	 * updateFile.cfg lines that start with one of these two words become tasks; the text after the
	 * first '=' is split on the separator into file path, key and content.
	 */
	private static final String FILE_UPDATE_APPEND = "APPEND";
	private static final String FILE_UPDATE_REPLACE = "REPLACE";
	private static final String FILE_UPDATE_SEPARATOR = "!!";
	
	/*
	 * Backup folder path
	 */
	private String backupFolder = null; // where to store all the old files, make sure this folder is seperate from patch files
	
	/*
	 * Patch name, number and log paths
	 */
	private String patch_name = null; // the name of the patch file
	/**
	 * The patch number names the folder INFOHOME/backup/vpatch_<number>/ used by both the log and
	 * the backup.
	 */
	private String patch_number = null; // the number of the patch
	/**
	 * Set once by createLogFile and reused afterwards, so a rollback started during apply appends
	 * to the apply log.
	 */
	private String logFilePath = null; // the path of the file to store the logs
	/**
	 * logFolder holds the log files, and backupFolder is its apache/ subfolder, so logs sit next
	 * to the backed-up files rather than among them.
	 */
	private String logFolder = null;

	
	/*
	 * Log flag
	 */
	private PrintStream logger = null;
	/**
	 * Becomes true only after createLogFile opens the stream; until then log() drops every message
	 * and showProgress reaches only the console.
	 */
	private boolean bWLog = false;
	/**
	 * Both homes are kept in formatPath form (forward slashes, trailing slash), so code can append
	 * names such as "bin/httpd" directly.
	 */
	private String apacheHome = null;
	private String infoHome = null;
	/**
	 * debug flag, read from the DEBUG system property, DEBUG=true to turn on it, no output for default
	 */
	private boolean debug = false;
	/**
	 * The one reader of standard input, shared by every prompt, so that no answer is read ahead and lost
	 */
	private BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
	
	/**
	 * The call order matters: validateParams needs infoHome to build the folders,
	 * verifyPatchStatus needs backupFolder, and apply or rollback need apacheHome.
	 */
	public static void main(String[] args) {
		PatchForApache patch = new PatchForApache();
		//validate envs
		patch.validateEnvs();
		//validate input parameters
		boolean rollback = patch.validateParams(args);
		//read apacheHome
		patch.collectApacheHome();
		//check if backup folder exists
		patch.verifyPatchStatus(rollback);
		//begin apply/rollback
		if (rollback) {
			// A standalone rollback always ends the process itself, with exit code 0.
			patch.rollback(false);
		} else {
			patch.applyPatch();
		}
	}
	
	private void debug(String msg){
			if(debug){
				System.out.println("DEBUG:"+msg);
			}
	}
	
	/**
	 * Validate INFOHOME system property, exit if not existing, 
	 * the parameters has been checked in shell level
	 */
	private void validateEnvs(){
		// Read with System.getProperty, so it must be passed as -DINFOHOME=...; a missing or blank
		// value ends the run with code 1.
		this.infoHome = System.getProperty("INFOHOME");
		if (null == infoHome || infoHome.trim().length() == 0) {
			System.out.println("The enviroment variable: INFOHOME is not defined, exit!");
			System.exit(1);
		} else {
			System.out.println("INFOHOME path is:"+infoHome);
		}
		// For example "C:\info" becomes "C:/info/", so "backup/..." can be appended later.
		infoHome = formatPath(infoHome);
		// Waits for the user to press Enter; an input failure is ignored and the run goes on.
		try {
			this.showConfirm("Please make sure your Apache server is shutdown!\n");
		}catch(Exception e){
			
		}
		//check if it is in debug mode
		if("true".equalsIgnoreCase(System.getProperty("DEBUG"))){
			// DEBUG is also a system property, compared without regard to case.
			this.debug = true;
		}
	}

	/**
	 * Output usage of the command
	 */
	private static void outputUsage(){
		System.out.println("Please enter the correct command, the syntax is:\n" +
				"java PatchForReport -v <portal_patch> -n <patch_number>  [rollback]\n" +
				"where\n-v : patch jar file name for Netcool/Reporter Server\n" +
				"-n : patch number for files back up and roll back in the future\n" +
				"rollback: rollback the patch, optional\n\n" +
				"Example: \njava PatchForReport -v mm_solaris_096.jar -n 37823\n" +
				"java PatchForReport -v mm_solaris_096.jar -n 37823 rollback\n");
		
	}

	/**
	 * Check and analyse input parameters
	 * @param args
	 * @return
	 */
	private boolean validateParams(String[] args){
		boolean rollback = false;
		int iParam =-1;
		String strTempParam = null;
		if (null != args) {
			iParam=args.length;
		}
		// Only 4 or 5 arguments are accepted: the two flags with their values, plus the optional
		// rollback word.
		if (iParam == 4 || iParam == 5) {
			for (int iArgs = 0; iArgs < args.length; iArgs++) {
				strTempParam = args[iArgs];
				if ("-v".equalsIgnoreCase(strTempParam)) {
					// ++iArgs consumes the value, so it is not examined again as a flag; flags are
					// matched without regard to case and unknown tokens are skipped.
					patch_name = args[++iArgs];
				}
				else if("-n".equalsIgnoreCase(strTempParam)){
					patch_number = args[++iArgs];
				} else if("rollback".equalsIgnoreCase(strTempParam)){
					rollback = true;
				}
			}
			debug("patch_name="+patch_name);
			debug("patch_number="+patch_number);
			if ((null == patch_name) || (null == patch_number)) {
				//not valid input, exit and give information
				outputUsage();
				System.exit(1);
			}
		} else {
			//not valid input, exit and give information
			outputUsage();
			System.exit(1);
		}
		// With INFOHOME "/opt/info/" and number 37823, logFolder is
		// "/opt/info/backup/vpatch_37823/" and backupFolder is that folder plus "apache/".
		logFolder = this.infoHome+"backup/vpatch_"+patch_number+"/";
		backupFolder = logFolder+"apache/";
		debug("backupFolder="+backupFolder);
		debug("logFolder="+logFolder);
		return rollback;
	}
	
	/**
	 * Verify if the patch is applied and if needs rollback
	 * @param needRollback
	 */
	private void verifyPatchStatus(boolean needRollback){
		// The local variable shadows the field; the patch counts as applied only when the backup
		// folder exists and has at least one entry.
		File backupFolder = new File(this.backupFolder); 
		boolean patchApplied = false;
		if(backupFolder.exists() && backupFolder.isDirectory() && backupFolder.list().length>0){
			patchApplied = true;
		}
		if(patchApplied && !needRollback){
			String process = null;
			try {
				process  = readInput(null, "The patch backup folder alreay exists, do you still want to process?[n]");
			} catch (Exception e) {
				process = null;
			}
			// The default is no: anything other than y or yes (any case), or a failed read, exits
			// with code 1.
			if(null ==process || (!process.trim().equalsIgnoreCase("y") && !process.trim().equalsIgnoreCase("yes")) ){
				this.exitSystem(false);
			}
		} else if(needRollback && !patchApplied){
			showProgress("Patch has not applied yet, could not rollback!");
			this.exitSystem(false);
		}
	}
	
	private void applyPatch() {
		// Starts a new backup_ log that truncates any file of the same name.
		createLogFile(true, false);
		log("Start applying the patch.");
		try {
			// Only non-directory entries are listed; the conf files named by the update tasks are
			// added so that they are backed up too.
			List<String> patchFileList = getZipContentsList();
			List<String[]> miscFileTasks = parseMiscFiles();
			if(miscFileTasks!= null && miscFileTasks.size()>0){
				for( String[] miscFileTask : miscFileTasks) {
					patchFileList.add(miscFileTask[0]);
				}
			}
  			// The backup must come before extraction, since extraction overwrites the originals in
  			// place.
  			backupApacheFiles(patchFileList);
			// Extraction writes regular files and returns symbolic links grouped by folder; the
			// links are created only afterwards.
			createLinks(unzipApacheTar());
			updateMiscFiles(miscFileTasks);
			showProgress("Patch installation is completed.");
			closeIOResource(logger);
		} catch (Exception e) {
			log(e);
			showProgress("Patch installation is failed.");
			// The logger is closed here, but rollback reopens the same logFilePath in append mode,
			// so the rollback lines follow the failure trace.
			closeIOResource(logger);
			rollbackOnError(e);
		}

	}
	
	/**
	 * For each task the whole file under apacheHome is read into memory line by line, edited, and
	 * written back only if some line changed.
	 */
	private void updateMiscFiles(List<String[]> updateFileTasks) throws Exception{
		if(updateFileTasks == null || updateFileTasks.size()==0){
			return;
		}
		for(String[] miscFileTask : updateFileTasks){
			File updateFile = new File(apacheHome+miscFileTask[0]);
			String contentKey = miscFileTask[1];
			String contentUpdate = miscFileTask[2];
			String updateType = miscFileTask[3];
			BufferedReader filebr = new BufferedReader(new FileReader(updateFile));
			String line = null;
			boolean isUpdated = false;
			StringBuffer content = new StringBuffer();
			try {
				while( (line = filebr.readLine()) != null) {
				
					// Lines match when their trimmed text starts with the key, so indented lines
					// match and so does any longer key with the same prefix.
					if(line.trim().startsWith(contentKey)) {
						if(updateType.equals(FILE_UPDATE_APPEND)) {
							// APPEND is skipped when the content is already on the line, so
							// running the patch twice does not add it twice; e.g. key "K", content
							// "b" turns "K a" into "K a b".
							if(line.indexOf(contentUpdate) == -1) {
								isUpdated = true;
								line = line+" "+contentUpdate;
							}	
						} else if(updateType.equals(FILE_UPDATE_REPLACE)) {
							// REPLACE rebuilds the line from key and content, dropping indentation
							// and the old value, and marks the file changed even if the text was
							// already the same.
							isUpdated = true;
							line = contentKey+ " "+ contentUpdate;
						}
					}
					// Apart from the tasks, every file named by a task has any SSLHonorCipherOrder
					// line, commented out or not, replaced by "SSLHonorCipherOrder on".
					if(line.trim().startsWith("SSLHonorCipherOrder") || line.trim().startsWith("#SSLHonorCipherOrder")) {
						isUpdated = true;
						line = "SSLHonorCipherOrder on";
					}
					content.append(line);
					content.append("\n");
				}
			} finally {
				filebr.close();
			}
			// The file is rewritten with "\n" line endings whatever endings it had before.
			if(isUpdated) {
				showProgress("Updating Apache conf file:"+miscFileTask[0]);
				writeToFile(updateFile,content.toString());
			}
		}
		
	}
	
    /**
     * Reads updateFile.cfg from the working directory; returns null when the file does not exist,
     * and skips lines that begin with neither type word.
     */
    public static List<String[]> parseMiscFiles() throws Exception {
		File updateListFile = new File(UPDATE_LIST_FILE);
		if(!updateListFile.exists()){
			return null;
		}
		BufferedReader filebr = new BufferedReader(new FileReader(updateListFile));
		List<String[]> updateTasks = new ArrayList<String[]>();
		String strcontect = null;
		String updateType = null;
		while((strcontect = filebr.readLine()) != null) {
			strcontect = strcontect.trim();
			if(strcontect.startsWith(FILE_UPDATE_APPEND)) {
				updateType = FILE_UPDATE_APPEND;
			} else if(strcontect.startsWith(FILE_UPDATE_REPLACE)) {
				updateType = FILE_UPDATE_REPLACE;
			} else {
				continue;
			}
			// For example "APPEND=conf/httpd.conf!!K!!b" gives file "conf/httpd.conf", key "K" and
			// content "b", with the type stored at index 3.
			String updateContent  = removeEquals(strcontect);
			String[] updateInfo = updateContent.split(FILE_UPDATE_SEPARATOR);
			String[] updateJobs = new String[4];
			// When the value has fewer than three parts, the slots it does not fill stay null.
			for(int i=0;i<updateInfo.length;i++) {
				updateJobs[i]=updateInfo[i];
			}
			updateJobs[3] = updateType;
			updateTasks.add(updateJobs);
		}
		filebr.close();
		return updateTasks;
    }
    
    /**
     * Returns the trimmed text after the first '='; with no '=' indexOf gives -1 and the whole
     * string is returned, and null gives "".
     */
    private static String removeEquals(String strRemove) {
    	if(strRemove!=null) {
    		int ilocal = strRemove.indexOf("=");
    		return strRemove.substring(ilocal+1).trim();
    	} else {
    		return "";
    	}
    }

	/**
	 * A failure while restoring ends the process with code 1 through exitOnError and is not
	 * retried.
	 */
	private void copybackOldApache() {
		showProgress("Begin to rollback Apache files...");
		try {
			copyBackOldApacheFiles(backupFolder, apacheHome);
			showProgress("End of rollbacking old Apache files.\n");
		} catch (Exception e) {
			exitOnError(e);
		}
	}
	
	private void copyBackOldApacheFiles(String srcApache, String destApache) throws IOException{
		File apacheFolder = new File(srcApache);
		if (!apacheFolder.exists()) {
			return;
		}
		File[] subFiles = apacheFolder.listFiles();
		// Only top-level entries are filtered: a folder named htdocs (any case) and .log files are
		// not restored, while files inside subfolders are all copied back.
		for (File subFile : subFiles) {
			boolean bHtdocs = subFile.getName().equalsIgnoreCase("htdocs");
			boolean bLogFile = subFile.isFile() && subFile.getName().endsWith(".log");
			if (!bHtdocs && !bLogFile) {
				copyFile(subFile, srcApache, destApache);
			}
		}
	}
	
	private void backupApacheFiles(List<String> patchFileList) {
		try {
			showProgress("Begin to backup old Apache files...");
			for (String patchFileName : patchFileList) {
				// resolveInFolder throws when a name leads outside its folder; sources that do not
				// exist are skipped by copyFile, so new files get no backup and rollback just
				// deletes them.
				File oldApacheFile = resolveInFolder(apacheHome, patchFileName);
				File destFile =  resolveInFolder(backupFolder, patchFileName);
				copyFile(oldApacheFile, destFile);	
			}	
			showProgress("End of backuping old Apache files.\n");
		} catch (Exception e) {
			exitOnError(e);
		}
	}
	
	private void copyFile(File srcFile, String srcFolderName, String destFolderName) throws IOException {
		if(srcFile == null || !srcFile.exists()){
			return;
		} else if(srcFile.isDirectory()){
			File[] subFiles = srcFile.listFiles();
			for(File subFile : subFiles){
				copyFile(subFile, srcFolderName, destFolderName);
			}
		} else {
			// The destination is destFolderName plus whatever follows the first occurrence of
			// srcFolderName in the source path; e.g. ".../vpatch_1/apache/conf/a.conf" with
			// destination "/srv/apache/" gives "/srv/apache/conf/a.conf".
			String srcFileName = formatPathWithNoTrailingSeparator(srcFile.getAbsolutePath());
			int folderIndex = srcFileName.indexOf(srcFolderName);
			// A file whose path does not contain the source folder name is not copied.
			if(folderIndex != -1){
				String destFileName = destFolderName + srcFileName.substring(folderIndex+srcFolderName.length());
				File destFile = new File(destFileName);
				copyFile(srcFile, destFile);
			}
		}
	}
		
	private List<String> getZipContentsList() throws IOException{
		List<String> fileList = new ArrayList<String>();
		// The archive is opened by the name given with -v, relative to the working directory
		// unless absolute, and only entry names are read.
		TarInputStream tin = new TarInputStream(new GZIPInputStream(new FileInputStream(new File(patch_name))));
		try {
			TarEntry tarEntry = tin.getNextEntry();
			while (tarEntry != null) {
				if (!tarEntry.isDirectory()) {
					fileList.add(tarEntry.getName());
				}
				tarEntry = tin.getNextEntry();
			}
		} finally {
			tin.close();
		}
		return fileList;
	}
	
	private HashMap<String, List<String[]>> unzipApacheTar() throws Exception {
		showProgress("Begin to copy patch files...");
		// A second full pass over the archive; each entry path is checked by resolveInFolder
		// before anything is written, so an entry leading outside apacheHome throws and the apply
		// rolls back.
		TarInputStream tin = new TarInputStream(new GZIPInputStream(new FileInputStream(new File(patch_name))));
		TarEntry tarEntry = tin.getNextEntry();
		HashMap<String, List<String[]>> linkFileList = new HashMap<String, List<String[]>>(10);
		while (tarEntry != null) {
			File destFile = resolveInFolder(apacheHome, tarEntry.getName());
			if (tarEntry.isDirectory()) {
				if (!destFile.exists()) {
					destFile.mkdirs();
				}
			} else {
				TarHeader tarHeader = tarEntry.getHeader();
				if (TarHeader.LF_SYMLINK == tarHeader.linkFlag) {
					String lnFileName = formatPathWithNoTrailingSeparator(tarEntry.getName());
					String linkSourceName = tarHeader.linkName.toString();
					// For example "lib/x.so" gives folder "lib" and link name "x.so"; a name with
					// no slash gives folder "", which createLinks resolves to apacheHome itself.
					int pathSeparator = lnFileName.lastIndexOf('/');
					String folderName = "";
					if (pathSeparator > -1) {
						folderName = lnFileName.substring(0, pathSeparator);
					}
					String linkName = lnFileName.substring(pathSeparator + 1);
					List<String[]> linkFiles = linkFileList.get(folderName);
					if (linkFiles == null) {
						linkFiles = new ArrayList<String[]>();
					}
					linkFiles.add(new String[]{ linkSourceName, linkName });
					linkFileList.put(folderName, linkFiles);
				} else {
				    showProgress("Copying file "+tarEntry.getName());
					// Parent folders are created because the archive need not list directory
					// entries before their files.
					File fdirectory = new File(destFile.getParent());
					if (!fdirectory.exists()) {
						fdirectory.mkdirs();
					}
					try (FileOutputStream fout = new FileOutputStream(destFile)) {
						tin.copyEntryContents(fout);
					}
					// Each extracted file keeps the archive's modification time and is marked
					// executable, whatever its type.
					destFile.setLastModified(tarEntry.getModTime().getTime());
					destFile.setExecutable(true);
				}
			}
			tarEntry = tin.getNextEntry();
		}
		tin.close();
		showProgress("End of copying patch files.\n");
		return linkFileList;
	}
	
	/**
	 * Creates each symbolic link collected by unzipApacheTar, folder name -> list of {link target, link name},
	 * pointing at the target as the archive stores it and replacing whatever stands at its path.
	 */
	private void createLinks(HashMap<String, List<String[]>> linkFileList) throws Exception {
		for (String folderName : linkFileList.keySet()) {
			for (String[] linkFile : linkFileList.get(folderName)) {
				// The folder is checked to stay inside apacheHome, and the link name has no slash,
				// so the link is placed in that folder.
				File destFile = new File(resolveInFolder(apacheHome, folderName), linkFile[1]);
				showProgress("Creating link "+destFile.getAbsolutePath()+" -> "+linkFile[0]);
				destFile.getParentFile().mkdirs();
				// Files.createSymbolicLink throws if anything already exists at the path, so the
				// old file or link is removed first.
				Files.deleteIfExists(destFile.toPath());
				Files.createSymbolicLink(destFile.toPath(), Paths.get(linkFile[0]));
			}
		}
	}
	
	/**
	 * Handle exception before exit, show the meaningful messages if needed, log the error and close IO resources  
	 * @param t
	 */
	private void exitOnError(Throwable t){
		// Prints the trace, logs it if the log is open, and ends the process with code 1.
		t.printStackTrace();
		log(t);
		showProgress("Fatal error occured, install process failed!");
		exitSystem(false);
	}
	
	/**
	 * The trace is not logged here because applyPatch has already logged it.
	 */
	private void rollbackOnError(Throwable t) {
		t.printStackTrace();
		showProgress("Fatal error occured, install process failed!");
		showProgress("Doing rollback!");
		rollback(true);
	}
		
	/**
	 * Prompts until the path exists and holds bin/httpd or bin/httpd.exe, putting the reason for
	 * the last refusal in front of the prompt.
	 */
	private void collectApacheHome(){
		File inputPath = null;
		boolean inputValid = false;
		String prompt = "";
		String apachePrompt = "Please input Apache home path:";
		try{
			while(!inputValid){
				this.apacheHome = readInput(null, prompt + apachePrompt);
				apacheHome = this.formatPath(apacheHome);
				debug("apacheHome="+apacheHome);
			    inputPath = new File(apacheHome);
				if(!inputPath.exists()){
					prompt = "The path does not exist!\n";
					continue;
				}		
				File keyFile1 = new File(apacheHome + "bin/httpd");
				File keyFile2 = new File(apacheHome + "bin/httpd.exe");
				if(!keyFile1.exists() && !keyFile2.exists()){
					prompt = "The path is not a valid Apache2.2 home path!\n";
					continue;
				}
				inputValid = true;
			}
		}catch(Throwable e1){
			// Entering "exit" ends the run inside readInput; end of input makes readLine return
			// null, and the resulting exception ends the run here.
			this.exitOnError(e1);
		}
		
	}
	
	/**
	 * Patch rollback process, restore the old files and delete the empty patch folders. 
	 * @param withinApplying
	 * 			true: when rollback within applying patch process, exit the system with error code at the end
	 * 			false: when it's rollback use input command, exit system with normal code at the end
	 */
	private void rollback(boolean withinApplying){
		// During an apply this reuses the apply log in append mode; a standalone run opens a new
		// rollback_ log.
		this.createLogFile(withinApplying, withinApplying);
		log("Starting rollback the patch.");
		this.rollbackApacheFiles();
		this.showProgress("Patch rollback is completed.");
		// Code 0 after a requested rollback, code 1 after a rollback caused by a failed apply.
		this.exitSystem(!withinApplying);
	}
		
	/**
	 * Every archive entry is deleted from apacheHome first, then the backup is copied back, so
	 * files that existed before return and files that were new stay removed.
	 */
	private void rollbackApacheFiles(){
		try{
			HashSet<String> patchFolders = new HashSet<String>();
			List<String> newApacheFiles = getZipContentsList();
			for(String newApacheFileName : newApacheFiles){
				File newFile = resolveInFolder(apacheHome, newApacheFileName);
				// The result of delete is ignored, so entries already missing do not stop the
				// rollback.
				newFile.delete();
				String fileFolder = newFile.getParent();
				if(fileFolder != null){
					patchFolders.add(fileFolder);
				}
			}
			
			copybackOldApache();
			
			//clean empty patch folders
			for(String folderName : patchFolders){
				File patchFolder = new File(folderName);
				
				// Walks up from each folder and deletes it while it is empty, stopping at the
				// first one that still has entries.
				while(patchFolder != null){
					String[] folderFiles = patchFolder.list();
					// list() returns null for a folder that no longer exists, which is treated
					// like an empty one, so the walk goes on to its parent.
					if(folderFiles == null || folderFiles.length <= 0){
						showProgress("Deleting empty folder:"+patchFolder.getAbsolutePath());
						patchFolder.delete();
						patchFolder = patchFolder.getParentFile();
						continue;
					}
					break;
				}
			}
		}catch(IOException e){
			exitOnError(e);
		}
		
	}

	/**
	 * A missing source is skipped silently; missing parent folders of the destination are created.
	 */
	private void copyFile(File sourceFile, File destFile) throws IOException {
		if (!sourceFile.exists()) {
			return;
		}
		if (!destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}
		showProgress("Copying file to:" + destFile.getAbsolutePath());
		FileInputStream input = null;
		FileOutputStream output = null;
		try {
			input = new FileInputStream(sourceFile);
			output = new FileOutputStream(destFile);
			int len;
			byte[] b = new byte[5 * 1024];
			while ((len = input.read(b)) != -1) {
				output.write(b, 0, len);
			}
			output.flush();
			output.close();
			
			// Set after the stream is closed so that the write does not change it; the executable
			// flag is copied from the source.
			destFile.setLastModified(sourceFile.lastModified());
			destFile.setExecutable(sourceFile.canExecute());
			
		} catch (IOException e) {
			throw e;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					;
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					;
				}
			}
		}
	}
	
    /**
     * Request for inputting before proceed
     * @param str_prompt
     * @throws IOException
     */
    private void showConfirm(String str_prompt)
        throws IOException {
        System.out.print(str_prompt);
        // The line read is thrown away; it only makes the program wait for Enter.
        stdin.readLine();        
    }    

    /**
     * Prompt and read a line from the input stream, exit if the user enters "exit".
     * @param strInputAgain
     * @param str_prompt
     * @return
     * @throws Exception
     */
    private String readInput(String strInputAgain, String str_prompt)
        throws Exception {
        String strTempInput = null;

        // The optional first message is shown before the prompt; both go to the console and, once
        // it is open, to the log.
        if (strInputAgain != null){
        	showProgress(strInputAgain);
        }
        showProgress(str_prompt);
        // At end of input readLine returns null and trim throws, so callers see an exception
        // rather than null.
        strTempInput = stdin.readLine();
        strTempInput = strTempInput.trim();

        // "exit" in any case ends the process with code 1.
        if (STR_EXIT.equalsIgnoreCase(strTempInput)) {
        	exitSystem(false);
        }
        return strTempInput;
    }

	/**
	 * write progress information to console window and log file
	 * @param strMessage
	 */
	private void showProgress(String strMessage) {
		System.out.println(strMessage);
		log(strMessage);
	}

	private void log(String message) {
		if (bWLog) {
			try {
				// Each line starts with a bracketed timestamp and a tab; any error while writing
				// is ignored.
				logger.println(LOG_DATE_FORMAT.format(new Date()) + message);
			} catch (Throwable e) {

			}
		}
	}

	private void log(Throwable t) {
		if (bWLog) {
			try {
				t.printStackTrace(logger);
			} catch (Throwable e) {

			}
		}
	}
	
	private void createLogFile(boolean isApply, boolean isAppend) {
		// The file name is fixed on the first call, "backup_" or "rollback_" followed by
		// yyyyMMdd_HHmm, and later calls reuse it.
		if (logFilePath == null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
			if (isApply) {
				logFilePath = logFolder + "backup_" + sdf.format(new Date()) + ".log";
			} else {
				logFilePath = logFolder + "rollback_" + sdf.format(new Date()) + ".log";
			}
		}
		debug("logFilePath="+logFilePath);
		File file = new File(logFilePath);
		File fDir = file.getParentFile(); 
		if (!fDir.exists()) {
			fDir.mkdirs();
		}		
		try {
			// With isAppend false an existing file of the same name is truncated; failing to open
			// the file ends the run through exitOnError.
			logger = new PrintStream(new FileOutputStream(file, isAppend));
			bWLog = true;
		} catch (Exception e) {
			exitOnError(e);
		}
	}
	
	/**
	 * Exit system with an exit code according to installing patch actions
	 * @param normalExit
	 * 			false: exit with error code
	 * 			true: exit with normal code
	 */
	private void exitSystem(boolean normalExit){
		// The log is closed first so that buffered lines are written before System.exit.
		closeIOResource(logger);
		if(normalExit){
			System.exit(0);
		}else{
			System.exit(1);
		}
	}
	
	/**
	 * Close the input resource if it is not null.  
	 * @param resource
	 */
	private void closeIOResource(Object resource){
		if (resource != null) {
			try {
				// Only PrintWriter, BufferedReader and PrintStream are closed; other objects are
				// ignored, and errors while closing are dropped.
				if(PrintWriter.class.isInstance(resource)){
					((PrintWriter)resource).close();
				} else if(BufferedReader.class.isInstance(resource)){
					((BufferedReader)resource).close();
				} else if (PrintStream.class.isInstance(resource)){
					((PrintStream)resource).close();
				}
			} catch (Throwable e) {

			}
		}
	}
	
	private String formatPath(String path){
		path = path.trim();
		// The regex "\\\\" matches one backslash, so "C:\apache" becomes "C:/apache/".
		path = path.replaceAll("\\\\", PATH_SEPARATOR);
		if(!path.endsWith(PATH_SEPARATOR)){
			path = path + PATH_SEPARATOR;
		}
		return path;
	}
	
	private File resolveInFolder(String folder, String entryName) throws IOException {
		// Both paths are made absolute and normalized before comparing; e.g. base "/srv/apache"
		// with entry "../etc/x" gives "/srv/etc/x", which is rejected, and an absolute entry
		// resolves to itself and is rejected too.
		Path base = Paths.get(folder).toAbsolutePath().normalize();
		Path target = base.resolve(entryName).normalize();
		// Path.startsWith compares whole name elements, so "/srv/apache2/x" does not count as
		// inside "/srv/apache".
		if (!target.startsWith(base)) {
			throw new IOException("Entry path is outside of " + folder + ": " + entryName);
		}
		return target.toFile();
	}
	
	private String formatPathWithNoTrailingSeparator(String path){
		// Used on archive entry names and absolute paths, so both can be split and compared with
		// "/" on any platform.
		path = path.replaceAll("\\\\", PATH_SEPARATOR);
		if(path.endsWith(PATH_SEPARATOR)){
			path = path.substring(0, path.length()-1);
		}
		return path;
	}

	private void writeToFile(File file, String content, boolean append)
	throws IOException
	{
	    // With append false the file is overwritten with the new content.
	    FileWriter fw = new FileWriter(file, append);
	    PrintWriter pw = new PrintWriter(fw);
	    pw.print(content);	    
	    fw.close();
	    pw.close();
	}
	
	private void writeToFile(File file, String content)
	throws IOException
	{
	    // updateMiscFiles uses this form, which always replaces the whole file.
	    writeToFile(file, content, false);	    
	}
	

}
