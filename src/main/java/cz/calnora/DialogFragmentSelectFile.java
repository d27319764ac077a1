package cz.calnora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Vyber souboru: adresare a soubory odpovidajici masce (napr. "*.p12"), ".." o uroven vys.
 */
public class DialogFragmentSelectFile extends DialogFragment {

	public interface OnFileSelectedListener {
		void onFileSelected(String path);
	}

	private OnFileSelectedListener listener;

	/**
	 * @param showHidden zobrazit i skryte soubory a adresare
	 */
	static public DialogFragmentSelectFile newInstance(String dir, String mask, boolean showHidden) {
		DialogFragmentSelectFile f = new DialogFragmentSelectFile();
		Bundle args = new Bundle();
		args.putString("dir", dir);
		args.putString("mask", mask);
		args.putBoolean("showHidden", showHidden);
		f.setArguments(args);
		return f;
	}

	public void setListener(OnFileSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		File dir = new File(getArguments().getString("dir"));
		String regex = getArguments().getString("mask").replace(".", "\\.").replace("*", ".*");

		List<File> files = new ArrayList<>();
		List<String> names = new ArrayList<>();
		if (dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			names.add("..");
		}
		File[] list = dir.listFiles();
		if (list != null) {
			Arrays.sort(list);
			for (File file : list) {
				if ((file.isHidden() && !getArguments().getBoolean("showHidden"))
						|| (file.isFile() && !file.getName().toLowerCase().matches(regex))) {
					continue;
				}
				files.add(file);
				names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
			}
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(dir.getAbsolutePath())
				.setItems(names.toArray(new String[0]), (dialog, which) -> {
					File file = files.get(which);
					if (file.isDirectory()) {
						// stejny dialog v jinem adresari
						DialogFragmentSelectFile next = newInstance(file.getAbsolutePath() + "/", getArguments().getString("mask"), getArguments().getBoolean("showHidden"));
						next.setListener(listener);
						next.show(getFragmentManager(), getTag());
					} else if (listener != null) {
						listener.onFileSelected(file.getAbsolutePath());
					}
				}).create();
	}
}
