/*
 * Drives the app from the command line as a single Robolectric test. Files named in a system
 * property are copied in first. Each am-style command is then parsed into an Intent, started and
 * run, and only the broadcasts it produced are printed. Parsing and running share nothing but the
 * AppProcess rule, whose broadcast list grows across commands.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as `adb push` and `adb shell am startservice` give it, with Robolectric for
 * Android; not part of the tests. It copies the files named in -Dfiles (separated by commas) into
 * the app's files folder, then for each command of -Dam (separated by ';'), in the form
 * "-n <service> -a <action> --es|--ez|--ei|--el <extra> <value>...", starts that service, runs
 * the work that follows and prints each local broadcast that the app sent: action and extras,
 * without the package prefix. An --ei value @array/<name> stands for that array's id.
 * Run: mvn test -Dtest=Start -Dfiles=... -Dam="..."
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Rule
    public final AppProcess process = new AppProcess();

    @Test
    public void start() throws Exception {
        // With the default empty property, split gives one empty string, and the check below skips
        // it.
        for (String file : System.getProperty("files", "").split(",")) {
            if (!file.isEmpty()) {
                Path from = Paths.get(file);
                // Only the file name is kept, so every file lands directly in the files folder and
                // overwrites any existing file of that name.
                Files.copy(from, process.app.getFilesDir().toPath().resolve(from.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        for (String command : System.getProperty("am", "").split(";")) {
            if (command.trim().isEmpty()) {
                continue;
            }
            // Records how many broadcasts existed before this command, so the loop below prints
            // only the new ones.
            int printed = process.broadcasts.size();
            process.start(intent(command.trim().split("\\s+")));
            process.run();
            for (Intent broadcast : process.broadcasts.subList(printed, process.broadcasts.size())) {
                StringBuilder line = new StringBuilder(broadcast.getAction());
                Bundle extras = broadcast.getExtras();
                // An intent without extras gives a null bundle; the empty array then prints the
                // action alone.
                for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
                    line.append(' ').append(key).append('=').append(extras.get(key));
                }
                // replace removes every occurrence of the package prefix, including any inside
                // extra values.
                System.out.println(line.toString().replace(AppProcess.PACKAGE, ""));
            }
        }
    }

    private Intent intent(String[] words) throws ReflectiveOperationException {
        Intent intent = new Intent();
        // Each flag consumes the words after it by pre-incrementing i, so a flag missing its value
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.equals("-n")) {
                intent.setComponent(ComponentName.unflattenFromString(words[++i]));
            } else if (word.equals("-a")) {
                intent.setAction(words[++i]);
            } else if (word.equals("--es")) {
                intent.putExtra(words[++i], words[++i]);
            } else if (word.equals("--ez")) {
                // parseBoolean gives true only for "true" in any letter case; any other text
                // becomes false.
                intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
            } else if (word.equals("--ei")) {
                String name = words[++i];
                String value = words[++i];
                // substring(7) drops the seven characters of "@array/", so @array/playlist_files
                // reads the static field R.array.playlist_files by reflection. An unknown name
                // throws NoSuchFieldException, and any other value must parse as an int.
                intent.putExtra(name, value.startsWith("@array/")
                        ? R.array.class.getField(value.substring(7)).getInt(null) : Integer.parseInt(value));
            } else if (word.equals("--el")) {
                intent.putExtra(words[++i], Long.parseLong(words[++i]));
            } else {
                // Any word that is neither a flag nor a flag's value stops the whole run.
                throw new IllegalArgumentException("Not an am word: " + word);
            }
        }
        return intent;
    }
}
