package com.mivorio.dev763603.app879217;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file (the first path given to execute) in the background and reports whether it is
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		/** result is true only when the file no longer exists. */
		void onDeleteFinished(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// A missing or empty path counts as not deleted.
		if(paths == null || paths.length < 1 || paths[0] == null || paths[0].length() <= 0) return false;
		File file = new File(paths[0]);
		file.delete();
		// Goes by existence, not by delete's result: a file that was already gone counts as
		// deleted.
		return !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		// A null result is read as false.
		if(callback != null) callback.onDeleteFinished(result != null && result);
	}
}
