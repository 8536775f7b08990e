/*
 * Turns Unix-style long directory listing lines into FTPFile objects. parseFileList reads the
 * stream line by line, drops a leading total line and passes each line to parseFTPEntry. That
 * method walks a char array with the skip helpers through type, permissions, link count, user,
 * group, size or device numbers, date and name. An entry whose indexing runs past its line gives
 * null, and any empty or unparsable line after the first makes the whole result null.
 */
package org.apache.commons.net.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Vector;

public final class DefaultFTPFileListParser implements FTPFileListParser
{
    // Parses the decimal digits in chars[start, end)
    private int __charArrayToInt(
        char chars[], int start, int end)
    {
        // factor holds the place value of the digit at end; for "305" the loop adds 5*1, 0*10 and
        // 3*100 to reach 305. An empty range gives 0.
        int factor = 1;
        int value = 0;
        while(end-- > start) 
        {
            value += (chars[end] - 48) * factor;
            factor *= 10;
        }
        return value;
    }

    /**
     * The same right-to-left digit sum done in long arithmetic, used for file sizes.
     */
    private long __charArrayToLong(char chars[], int start, int end)
    {
        long factor = 1L;
        long value = 0L;
        while(end-- > start) 
        {
            value += (chars[end] - 48) * factor;
            factor *= 10L;
        }
        return value;
    }

    /**
     * Each skip helper returns the first index at or after start whose character fails its test,
     * or chars.length if none fails, so it never reads past the array.
     */
    private int __skipWhitespace(char chars[], int start)
    {
        int index;
        for(index = start; index < chars.length && Character.isWhitespace(chars[index]); index++);
        return index;
    }

    private int __skipDigits(char chars[], int start)
    {
        int index;
        for(index = start; index < chars.length && Character.isDigit(chars[index]); index++);
        return index;
    }

    private int __skipNonWhitespace(char chars[], int start)
    {
        int index;
        for(index = start; index < chars.length && !Character.isWhitespace(chars[index]); index++);
        return index;
    }

    /**
     * Lowercases the token in place so the month switch matches Jan, JAN and jan alike; only this
     * char copy changes, not the raw listing stored earlier.
     */
    private int __skipNonWhitespaceToLower(char chars[], int start)
    {
        int index;
        for(index = start; index < chars.length && !Character.isWhitespace(chars[index]); index++)
        {
            chars[index] = Character.toLowerCase(chars[index]);
        }

        return index;
    }

    public FTPFile parseFTPEntry(java.lang.String entry)
    {
        char chars[] = null;
        FTPFile ftpfile = null;
        try
        {
            chars = entry.toCharArray();
            ftpfile = new FTPFile();
            ftpfile.setRawListing(entry);
            boolean isDevice = false;
            // Block and character devices show major and minor numbers where other entries show a
            // size. An empty entry fails here with an index error and yields null.
            if(chars[0] == 'b' || chars[0] == 'c')
                isDevice = true;
            int index = 0;
            // Only d and l are told apart, and every other leading character, including b, c and
            // -, gets type 0. Type 2 is the value the name step checks before splitting off a link
            // target.
            switch(chars[index++])
            {
            case 100: // 'd'
                ftpfile.setType(1);
                break;

            case 108: // 'l'
                ftpfile.setType(2);
                break;

            default:
                ftpfile.setType(0);
                break;
            }
            // Reads the nine permission characters in three groups of three; any character other
            // than - counts as granted, so s or t also set the bit.
            for(int access = 0; access < 3; access++)
            {
                ftpfile.setPermission(access, 0, chars[index++] != '-');
                ftpfile.setPermission(access, 1, chars[index++] != '-');
                ftpfile.setPermission(access, 2, chars[index++] != '-');
            }

            int linksStart = __skipWhitespace(chars, index);
            int linksEnd = __skipDigits(chars, linksStart);
            ftpfile.setHardLinkCount(__charArrayToInt(chars, linksStart, linksEnd));
            int userStart = __skipWhitespace(chars, linksEnd);
            int userEnd = __skipNonWhitespace(chars, userStart);
            ftpfile.setUser(new String(chars, userStart, userEnd - userStart));
            int groupStart = __skipWhitespace(chars, userEnd);
            int groupEnd = __skipNonWhitespace(chars, groupStart);
            ftpfile.setGroup(new String(chars, groupStart, groupEnd - groupStart));
            int end = groupEnd;
            if(isDevice)
            {
                // device entries carry major/minor numbers instead of a size
                int start = __skipWhitespace(chars, groupEnd);
                // Skips the major and minor tokens without parsing them, so setSize is never
                // called on this path.
                end = __skipNonWhitespace(chars, start);
                start = __skipWhitespace(chars, end);
                end = __skipNonWhitespace(chars, start);
            } else
            {
                int sizeStart = __skipWhitespace(chars, groupEnd);
                int sizeEnd = __skipDigits(chars, sizeStart);
                ftpfile.setSize(__charArrayToLong(chars, sizeStart, sizeEnd));
                end = sizeEnd;
            }
            // Months use Calendar's zero-based numbering, chosen by the first letter and then the
            // last or second letter: jan has a as its second letter (0), jun does not (5) and jul
            // ends in l (6); mar ends in r (2), may in y (4); apr ends in r (3), aug does not (7).
            // Any unknown first letter falls back to 0.
            int month = 0;
            int monthStart = __skipWhitespace(chars, end);
            end = __skipNonWhitespaceToLower(chars, monthStart);
            switch(chars[monthStart])
            {
            case 106: // 'j'
                if(chars[end - 1] == 'l')
                    month = 6;
                else
                if(chars[monthStart + 1] != 'a')
                    month = 5;
                else
                    month = 0;
                break;

            case 102: // 'f'
                month = 1;
                break;

            case 109: // 'm'
                if(chars[end - 1] == 'y')
                    month = 4;
                else
                    month = 2;
                break;

            case 97: // 'a'
                if(chars[end - 1] == 'r')
                    month = 3;
                else
                    month = 7;
                break;

            default:
                month = 0;
                break;

            case 115: // 's'
                month = 8;
                break;

            case 111: // 'o'
                month = 9;
                break;

            case 100: // 'd'
                month = 11;
                break;

            case 110: // 'n'
                month = 10;
                break;
            }
            int dayStart = __skipWhitespace(chars, end);
            end = __skipDigits(chars, dayStart);
            int day = __charArrayToInt(chars, dayStart, end);
            int yearStart = __skipWhitespace(chars, end);
            end = __skipDigits(chars, yearStart);
            Calendar calendar = Calendar.getInstance();
            try
            {
                int year;
                int hour;
                int minute;
                // The character right after the third number's digits decides what that number
                // means. A colon marks a time, so 14:05 gives hour 14 and minute 5; anything else
                // makes the number the year. If the digits reach the end of the line, this read
                // throws and the entry becomes null.
                if(chars[end] == ':')
                {
                    // a time instead of a year: the entry lies within the last year
                    year = calendar.get(Calendar.YEAR);
                    // A listed month later than the current one belongs to last year. For example,
                    // Dec (11) seen in March (2) decrements the year.
                    if(calendar.get(Calendar.MONTH) < month)
                        year--;
                    hour = __charArrayToInt(chars, yearStart, end);
                    int minuteStart = end + 1;
                    end = __skipDigits(chars, minuteStart);
                    minute = __charArrayToInt(chars, minuteStart, end);
                } else
                {
                    year = __charArrayToInt(chars, yearStart, end);
                    hour = -1;
                    minute = -1;
                }
                calendar.clear();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                // After clear(), entries that give a year keep hour and minute at zero.
                calendar.set(Calendar.DAY_OF_MONTH, day);
                if(hour != -1)
                {
                    calendar.set(Calendar.HOUR, hour);
                    calendar.set(Calendar.MINUTE, minute);
                }
            }
            catch(IllegalArgumentException e)
            {
            }
            // If a Calendar.set throws, the partly set calendar is still stored as the timestamp.
            ftpfile.setTimestamp(calendar);
            // The name is taken to start exactly one character after the date, so exactly one
            // separating space is expected there.
            int nameStart = end + 1;
            int nameEnd = __skipNonWhitespace(chars, nameStart);
            // With no whitespace after the name, the name is that single token; otherwise the
            // whole rest of the line is kept, so names containing spaces survive.
            if(nameEnd >= chars.length)
            {
                ftpfile.setName(new String(chars, nameStart, nameEnd - nameStart));
            } else
            {
                String name = new String(chars, nameStart, chars.length - nameStart);
                if(ftpfile.getType() == 2)
                {
                    // For links, " -> " splits the text into name and target; 4 is the length of
                    // that separator, so "a -> b" gives name a and link b.
                    int arrowIndex = name.indexOf(" -> ");
                    if(arrowIndex == -1)
                    {
                        ftpfile.setName(name);
                    } else
                    {
                        ftpfile.setName(name.substring(0, arrowIndex));
                        ftpfile.setLink(name.substring(arrowIndex + 4));
                    }
                } else
                {
                    ftpfile.setName(name);
                }
            }
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            // Any index past the end of a short or malformed line ends up here, so the caller gets
            // null rather than an exception.
            return null;
        }
        catch(StringIndexOutOfBoundsException e)
        {
            return null;
        }
        return ftpfile;
    }

    public FTPFile[] parseFileList(java.io.InputStream stream)
        throws IOException
    {
        // The reader uses the platform default charset, and closing it at the end also closes the
        // caller's stream.
        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(stream));
        java.util.Vector vector = null;
        FTPFile ftpfile = null;
        String line = bufferedreader.readLine();
        // An empty stream returns null, not an empty array.
        if(line != null)
        {
            vector = new Vector();
            // A leading total line is dropped in any letter case. Any other first line is parsed,
            // and unlike later lines, a failed parse there is simply skipped.
            if(line.toLowerCase().startsWith("total"))
            {
                line = bufferedreader.readLine();
            } else
            {
                ftpfile = parseFTPEntry(line);
                if(ftpfile != null)
                    vector.addElement(ftpfile);
                line = bufferedreader.readLine();
            }
            // an empty or unparsable line invalidates the whole listing
            for(; line != null; line = bufferedreader.readLine())
            {
                if(line.length() == 0)
                {
                    vector = null;
                    break;
                }
                ftpfile = parseFTPEntry(line);
                if(ftpfile == null)
                {
                    vector = null;
                    break;
                }
                vector.addElement(ftpfile);
            }

        } else
        {
            vector = null;
        }
        // line is still non-null only after a break, so the rest of the stream is read and
        // discarded before closing.
        if(line != null)
        {
            for(; bufferedreader.readLine() != null;);
        }
        bufferedreader.close();
        // A listing that holds only a total line gives a zero-length array.
        if(vector != null)
        {
            int size = vector.size();
            FTPFile files[] = new FTPFile[size];
            if(size > 0)
                vector.copyInto(files);
            return files;
        } else
        {
            return null;
        }
    }
}
