/*
 * Backs up and restores memo notes by serializing the list returned by MemoHelper.getMemos into
 * notes/note_info.bak, either under a folder or packed into a zip, and reading that list back. The
 * backup, restore and checkPermission entry points first make sure storage write access is
 * granted. When it is not, they launch BackupPermissionRequestActivity and block the calling
 * thread on mBackupLock until that activity's onDestroy notifies it, then check again. Folder or
 * zip mode is chosen from the bundle's backupPath and backupZip strings, and results come back as
 * Bundles holding count keys and permissionSuccess.
 */
package com.ralneza.android.memo.backup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenvevia.tools.BackupRestoreService;
import com.zenvevia.tools.ZipUtils;
import com.ralneza.android.memo.data.Note;
import com.ralneza.android.memo.helper.MemoHelper;
import com.ralneza.android.memo.provider.NotesContract;
import com.ralneza.android.memo.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.List;

public class NoteBackupRestoreService extends BackupRestoreService {
	private static final String TAG = "NoteBRService";
	/**
	 * Monitor shared with the permission activity: the service waits on it while the activity is
	 * up, and the activity's onDestroy notifies it.
	 */
	public static Object mBackupLock = new Object();
	/**
	 * Set true by the service before it launches the permission activity, and set false by that
	 * activity, under mBackupLock, when it is destroyed.
	 */
	public static boolean openDialog = true;
	private static final String BACKUP_DIR = "notes";

	/**
	 * Allow-list used during restore deserialization. For example, "[Ljava.lang.String;" loses "["
	 * to become "Ljava.lang.String;", is unwrapped to "java.lang.String", and passes. "[[I"
	 * reduces to "I", a primitive code, and passes.
	 */
	private static boolean isRestorableClass(String name) {
		String base = name;
		while (base.startsWith("[")) {
			base = base.substring(1);
		}
		// After the array prefixes are stripped, a single character is a primitive type code such
		// as "I" or "J".
		if (base.length() == 1) {
			return true;
		}
		if (base.startsWith("L") && base.endsWith(";")) {
			base = base.substring(1, base.length() - 1);
		}
		return base.startsWith("java.lang.")
				|| base.startsWith("java.util.")
				|| base.startsWith("com.ralneza.android.memo.");
	}

	public Bundle backupToFolder(String backupPath) {
		// The 0-of-1 defaults make any early failure read as incomplete, since callers compare
		// successCount with backupCount.
		Bundle result = new Bundle();
		result.putInt("successCount", 0);
		result.putInt("backupCount", 1);
		// With backupPath "/sdcard/bk", the target is "/sdcard/bk/notes/note_info.bak".
		String backupDBPath = new File(backupPath).getAbsolutePath() + File.separator + BACKUP_DIR + File.separator + "note_info.bak";
		FileOutputStream bos = null;
		try {
			File dbfile = this.getApplicationContext().getDatabasePath(NotesContract.DATABASE_NAME);
			File backupDB = new File(backupDBPath);
			File backupdir = backupDB.getParentFile();
			// If the directory cannot be created, opening the stream below throws, and the method
			// returns the 0-of-1 defaults.
			if (!backupdir.exists()) {
				backupdir.mkdirs();
			}
			Log.d(TAG,"backupToFolder path: "+backupDB.getAbsolutePath());
			bos = new FileOutputStream(backupDBPath);
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			// When the database file is absent, the output file holds only the object-stream
			// header and the counts stay at 0 of 1.
			if(dbfile.exists()){
				List<Note> currentDB = MemoHelper.getMemos(getApplicationContext(), 1);
				oos.writeObject(currentDB);

				result.putInt("successCount", currentDB.size());
				result.putInt("backupCount", currentDB.size());
				Log.d(TAG,"backupDB currentDB SUCCESS_COUNT = "+currentDB.size());
				Bundle progressInfo = new Bundle();
				progressInfo.putInt("progressStatus", 2);
				progressInfo.putInt("totalCount", 1);
				progressInfo.putInt("currentCount", 1);
				// The whole backup counts as one step, so progress jumps straight to 100 with 1 of
				// 1.
				updateProgress(100, progressInfo);
			}else {
				Log.d(TAG,"backupDB currentDB not exist");
			}
			oos.close();
		} catch (Exception exception) {
			// Exceptions are logged rather than rethrown, and the caller gets whatever counts were
			// last stored in result.
			exception.printStackTrace();
			Log.d(TAG,"backupDB exception: "+exception.toString());
		} finally {
			FileUtil.closeAll(bos);
		}
		return result;
	}

	private Bundle restoreFromFolder(String folder, boolean replace) {
		Bundle result = new Bundle();
		result.putInt("restoreCount", 1);
		result.putInt("successCount", 0);
		String backupinfosPath = folder + File.separator + BACKUP_DIR + File.separator + "note_info.bak";
		Log.d(TAG,"restoreFromFolder: backupinfosPath = "+backupinfosPath);
		FileInputStream fis = null;
		try {
			File dbfile = this.getApplicationContext().getDatabasePath(NotesContract.DATABASE_NAME);
			File backupDB = new File(backupinfosPath);
			boolean hasCurrentDB = dbfile.exists();
			boolean hasBackupDB = backupDB.exists();
			Log.d(TAG,"restoreFromFolder hasCurrentDB = "+hasCurrentDB+", hasBackupDB = "+hasBackupDB);
			Log.d(TAG,"restoreFromFolder backupDB path: "+backupDB.getAbsolutePath());
			if (hasBackupDB) {
				Log.d(TAG,"restoreFromFolder start restoring");
				fis = new FileInputStream(backupDB);
				// Each class descriptor is checked against isRestorableClass before it is loaded.
				// The first class outside the allowed prefixes raises InvalidClassException, which
				// the catch below turns into a failed restore with the 1/0 defaults.
				ObjectInputStream ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!isRestorableClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"Unexpected class in note backup");
						}
						return super.resolveClass(desc);
					}
				};
				List<Note> backuplist = (List)ois.readObject();
				if (backuplist != null) {
					Log.d(TAG,"restoreFromFolder backuplist size = "+backuplist.size());
					List<Note> presentList = MemoHelper.getMemos(this.getApplicationContext(), 1);
					Log.d(TAG,"restoreFromFolder present list size = "+presentList.size());
					// With replace, every current note is deleted first, so the backup becomes the
					// whole content. Without it, the backed-up notes are added alongside the
					// existing ones.
					if (replace) {
						for (Note presentNote : presentList) {
							MemoHelper.deleteMemo(this.getApplicationContext(),
									presentNote.getId());
						}
					}

					// Progress trace for 4 notes: the first insert reports currentCount 0 and
					// progress 25, and the last reports 3 and 100. An empty list skips the loop,
					// so totalCount is never used as a divisor.
					int totalCount = backuplist.size();
					int currentCount = 0;
					for (Note note : backuplist) {
						MemoHelper.insertMemo(this.getApplicationContext(), note);
						Bundle progressInfo = new Bundle();
						progressInfo.putInt("progressStatus", 2);
						progressInfo.putInt("totalCount", totalCount);
						// reports the count of notes inserted before this one
						progressInfo.putInt("currentCount", currentCount);
						currentCount++;
						int progress = (int) ((float)(currentCount) / totalCount * 100.0f);
						updateProgress(progress, progressInfo);
					}
					// Both counts are set to the list size; the result of each insert is not
					// checked.
					result.putInt("restoreCount", backuplist.size());
					result.putInt("successCount", backuplist.size());
					Log.d(TAG,"restoreFromFolder SUCCESS_COUNT = "+backuplist.size());
				} else {
					Log.e(TAG, "restoreFromFolder backuplist is null");
				}
				ois.close();
			} else {
				Log.e(TAG,"restoreFromFolder backupDB NOT exist");
			}
		} catch (Exception e) {
			// An exception mid-loop leaves the notes inserted so far in place, but the result
			// keeps the 1/0 defaults.
			Log.e(TAG,"restoreFromFolder exception: "+e.toString());
		} finally {
			FileUtil.closeAll(fis);
		}
		return result;
	}
	private Bundle backupToZip(String backupZipPath) {
		// This is the same path backupToFolder writes to when given backupZipPath as its base, so
		// it locates the staged .bak file.
		String backUp = new File(backupZipPath).getAbsolutePath() + File.separator + BACKUP_DIR + File.separator + "note_info.bak";
		Bundle result = backupToFolder(backupZipPath);
		try {
			// The counts match when the folder step stored a list, for example 5 of 5, or 0 of 0
			// for an empty list. They do not match when the database was missing, which leaves 0
			// of 1.
			if (result.getInt("successCount") == result.getInt("backupCount")) {
				// The counts are reset to 0 of 1 so that a zip failure below still reads as
				// incomplete.
				result.putInt("successCount", 0);
				result.putInt("backupCount", 1);
				File pathFile = new File(backUp);
				if (pathFile.exists()) {
					ZipUtils.zip(backupZipPath, BACKUP_DIR, pathFile.toString());
					// The staged file is deleted once zipped, so only the archive remains.
					pathFile.delete();
					// The counts are taken from a fresh query of the notes, not from the folder
					// step's bundle.
					List<Note> noteList = MemoHelper.getMemos(this.getApplicationContext(), 1);
					result.putInt("successCount", noteList.size());
					result.putInt("backupCount", noteList.size());
					Log.d(TAG,"backupDB currentDB ZIP SUCCESS_COUNT = "+noteList.size());
					Bundle progressInfo = new Bundle();
					progressInfo.putInt("progressStatus", 2);
					progressInfo.putInt("totalCount", 1);
					progressInfo.putInt("currentCount", 1);
					updateProgress(100, progressInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	private Bundle restoreFromZip(String restoreZipPath, boolean replace) {
		Log.d(TAG,"restoreFromFolder: restoreZipPath = "+restoreZipPath);
		Bundle result = new Bundle();
		result.putInt("restoreCount", 1);
		result.putInt("successCount", 0);
		File zipFile = new File(restoreZipPath);
		if (!zipFile.exists()) {
			Log.e(TAG,"restoreFromZip zip file not exist");
		} else {
			String restoreFolder = zipFile.getParent();
			String outFile = restoreFolder + File.separator + BACKUP_DIR + File.separator + "note_info.bak";
			File outPutFile = new File(outFile);
			// Removing an old extracted copy first ensures that a stale file from an earlier
			// restore is not read if extraction does not write a new one.
			if (outPutFile.exists()) {
				outPutFile.delete();
			}
			try {
				// The file is extracted next to the zip, and restoreFromFolder then reads it from
				// that parent directory. If unzip returns false, the 1/0 defaults are returned.
				if (ZipUtils.unzip(restoreZipPath, zipFile.getParent(), BACKUP_DIR + File.separator + "note_info.bak")) {
					result = restoreFromFolder(zipFile.getParent(), replace);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	private String backupDestFolder(Bundle backupBundle) {
		return backupBundle.getString("backupPath", null);
	}
	/**
	 * Folder mode needs a non-empty backupPath and no backupZip at all. If both keys are set, or
	 * neither is, this and the zip check are both false.
	 */
	private boolean isBackupToFolder(Bundle backupBundle) {
		String backupPath = backupBundle.getString("backupPath", null);
		String backupZip = backupBundle.getString("backupZip", null);
		if (backupPath != null && !backupPath.isEmpty()
				&& backupZip == null) {
			return true;
		}
		return false;
	}
	private String backupDestFile(Bundle backupBundle) {
		return backupBundle.getString("backupZip", null);
	}
	private boolean isBackupToZip(Bundle backupBundle) {
		String backupPath = backupBundle.getString("backupPath", null);
		String backupZip = backupBundle.getString("backupZip", null);
		if (backupPath == null
				&& backupZip != null && !backupZip.isEmpty()) {
			return true;
		}
		return false;
	}
	/**
	 * Returns null when the bundle matches neither mode; it only logs both values.
	 */
	private Bundle backupInternal(Bundle backupBundle) {
		Bundle ret = null;
		if (isBackupToFolder(backupBundle)) {
			Log.d(TAG,"backup to folder: " + backupDestFolder(backupBundle));
			ret = backupToFolder(backupDestFolder(backupBundle));
		} else if (isBackupToZip(backupBundle)) {
			Log.d(TAG,"backup to zip: " + backupDestFile(backupBundle));
			ret = backupToZip(backupDestFile(backupBundle));
		} else {
			Log.e(TAG, "dump BACKUP_PATH: " + backupDestFolder(backupBundle));
			Log.e(TAG, "dump BACKUP_ZIP: " + backupDestFile(backupBundle));
		}
		return ret;
	}
	private boolean isRestoreFromFolder(Bundle restoreBundle) {
		String backupPath = restoreBundle.getString("backupPath", null);
		String backupZip = restoreBundle.getString("backupZip", null);
		if (backupPath != null && !backupPath.isEmpty()
				&& backupZip == null) {
			return true;
		}
		return false;
	}
	private String restoreFolderPath(Bundle restoreBundle) {
		return restoreBundle.getString("backupPath", null);
	}
	private boolean isRestoreFromZip(Bundle restoreBundle) {
		String backupPath = restoreBundle.getString("backupPath", null);
		String backupZip = restoreBundle.getString("backupZip", null);
		if (backupPath == null
				&& backupZip != null && !backupZip.isEmpty()) {
			return true;
		}
		return false;
	}
	private String restoreZipPath(Bundle restoreBundle) {
		return restoreBundle.getString("backupZip", null);
	}
	private Bundle restoreInternal(Bundle restoreBundle) {
		Bundle ret = null;
		// getBoolean yields false when "replace" is absent, so the default is to merge into the
		// current notes.
		boolean replace = restoreBundle.getBoolean("replace");
		Log.d(TAG,"restoreInternal, replace: "+replace);
		if (isRestoreFromFolder(restoreBundle)) {
			Log.d(TAG,"restore from folder: " + restoreFolderPath(restoreBundle));
			ret = restoreFromFolder(restoreFolderPath(restoreBundle), replace);
		} else if (isRestoreFromZip(restoreBundle)) {
			Log.d(TAG,"restore from zip: " + restoreZipPath(restoreBundle));
			ret = restoreFromZip(restoreZipPath(restoreBundle), replace);
		} else {
			Log.e(TAG, "dump BACKUP_PATH: " + backupDestFolder(restoreBundle));
			Log.e(TAG, "dump BACKUP_ZIP: " + backupDestFile(restoreBundle));
		}
		return ret;
	}
	/**
	 * A null bundle, or any exception thrown below, yields an empty Bundle with no count keys.
	 */
	public Bundle doBackup(Bundle backupBundle) {
		Bundle ret;
		if(backupBundle == null) {
			Log.e(TAG, "BackupTools bug, backup bundle is null");
			ret = new Bundle();
		} else {
			try {
				ret = backupInternal(backupBundle);
			} catch (Exception e) {
				e.printStackTrace();
				ret = new Bundle();
			}

		}
		return ret;
	}
	/**
	 * Same contract as doBackup: a null bundle or an exception yields an empty Bundle.
	 */
	public Bundle doRestore(Bundle restoreBundle) {
		Bundle ret = new Bundle();
		if(restoreBundle == null) {
			Log.e(TAG, "BackupTools bug, backup bundle is null");
		} else {
			try {
				ret = restoreInternal(restoreBundle);
			} catch (Exception exception) {
				exception.printStackTrace();
				Log.e(TAG, "doRestore Exception: " + exception.toString());
				ret = new Bundle();
			}
		}
		return ret;
	}
	@Override
	public Bundle backup(Bundle backupBundle) {
		Log.i(TAG, "backUp");
		Bundle ret = new Bundle();
		boolean hasPermission = BackupPermissionRequestActivity.hasBackupPermission(
						this.getApplicationContext());
		if (!hasPermission) {
			openDialog = true;
			if (openDialog) {
				synchronized (mBackupLock) {
					try {
						// the activity notifies the lock when it is destroyed
						Intent i = new Intent(getApplicationContext(),
								BackupPermissionRequestActivity.class);
						// The activity is started from the application context rather than an
						// activity, which requires FLAG_ACTIVITY_NEW_TASK.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(i);
						openDialog = true;
						// wait() releases mBackupLock so the activity's onDestroy can take it and
						// notify. If the thread is interrupted, it falls through to the recheck
						// below.
						mBackupLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			hasPermission = BackupPermissionRequestActivity.hasBackupPermission(
					this.getApplicationContext());
			if (!hasPermission) {
				ret.putBoolean("permissionSuccess", false);
				ret.putInt("backupCount", 0);
				ret.putInt("successCount", 0);
			} else {
				ret = doBackup(backupBundle);
				ret.putBoolean("permissionSuccess", true);
			}
		} else {
			ret = doBackup(backupBundle);
			ret.putBoolean("permissionSuccess", true);
		}
		return ret;
	}
	@Override
	public Bundle checkPermission(Bundle backupBundle) {
		Bundle ret = new Bundle();
		boolean hasPermission = BackupPermissionRequestActivity.hasBackupPermission(this);
		if (hasPermission) {
			ret.putBoolean("permissionSuccess", true);
		} else {
			openDialog = true;
			if (openDialog) {
				synchronized (mBackupLock) {
					try {
						Intent i = new Intent(getApplicationContext(),
								BackupPermissionRequestActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(i);
						openDialog = true;
						mBackupLock.wait();
					} catch (InterruptedException exception) {
						exception.printStackTrace();
					}
				}
			}
			hasPermission = BackupPermissionRequestActivity.hasBackupPermission(this);
			if (!hasPermission) {
				ret.putBoolean("permissionSuccess", false);
			} else {
				ret.putBoolean("permissionSuccess", true);
			}
		}
		return ret;
	}
	@Override
	public Bundle restore(Bundle restoreBundle) {
		Bundle ret = new Bundle();
		boolean hasPermission = BackupPermissionRequestActivity.hasBackupPermission(
				this.getApplicationContext());
		if (!hasPermission) {
			openDialog = true;
			if (openDialog) {
				synchronized (mBackupLock) {
					try {
						Intent i = new Intent(getApplicationContext(),
								BackupPermissionRequestActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(i);
						openDialog = true;
						mBackupLock.wait();
					} catch (InterruptedException exception) {
						exception.printStackTrace();
					}
				}
			}
			hasPermission = BackupPermissionRequestActivity.hasBackupPermission(
					this.getApplicationContext());
			if (!hasPermission) {
				ret.putBoolean("permissionSuccess", false);
				ret.putInt("backupCount", 0);
				ret.putInt("successCount", 0);
			} else {
				ret = doRestore(restoreBundle);
				ret.putBoolean("permissionSuccess", true);
			}
		} else {
			ret = doRestore(restoreBundle);
			ret.putBoolean("permissionSuccess", true);
		}
		return ret;
	}
	@Override
	public Bundle cancel(Bundle restoreBundle) {
		return new Bundle();
	}
	@Override
	public Bundle isBackedUp(Bundle backupBundle) {
		return new Bundle();
	}
}
