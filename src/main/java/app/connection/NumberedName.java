/*
 * Splits a name at its first run of digits into prefix, number and suffix, and nextName rebuilds
 * the string from those parts. nextName uses number as currently stored, so changing the public
 * field changes the result.
 */
package app.connection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NumberedName {

    public String prefix;
    public String suffix;

    public int number;
    public boolean empty;

    public NumberedName(String name) {
        this.prefix = "";
        this.suffix = "";
        this.number = 1;
        this.empty = false;

        // A null or blank name sets empty, so nextName returns just the number, "1".
        if (name == null || name.trim().isEmpty()) {
            this.empty = true;
            this.number = 1;
            return;
        }

        name = name.trim();

        // The lazy (.*?) makes the first digit run the number: "Rec12a3" gives prefix "Rec",
        // number 12 and suffix "a3".
        Pattern pattern = Pattern.compile("(.*?)([0-9]+)(.*)");
        Matcher matcher = pattern.matcher(name);

        if (matcher.matches()) {
            this.prefix = matcher.group(1);
            // Leading zeros are lost ("Rec007" rebuilds as "Rec7"), and a run beyond int range
            // such as "99999999999" throws NumberFormatException.
            this.number = Integer.parseInt(matcher.group(2));
            this.suffix = matcher.group(3);
            this.empty = false;
        } else {
            // A name without digits is kept whole as the prefix with number 1, so "Site" becomes
            // "Site1".
            this.prefix = name;
            this.suffix = "";
            this.number = 1;
            this.empty = false;
        }
    }

    public final String nextName() {
        return (this.empty) ? String.valueOf(this.number) : (this.prefix + this.number + this.suffix);
    }
}
