/*
 * Reads a diary catalog from XML into Diary, Craft and Client objects, and writes one Diary back
 * out as XML. Parse(String) hands a byte stream to Parse(InputStream), which puts an XmlPullParser
 * on the root tag and passes it to readDiaryCatalog. Each nested reader consumes its element
 * through its own end tag, and any element it does not know goes to skip. Output runs the other
 * way: Diary.ToXml appends its fields to a shared StringBuilder and calls ToXml on each Medium and
 * Craft. Medium embeds file or content bytes as Base64, and free text passes through escapeXml.
 */
package at.ralravex.constructiondiary;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class DiaryCatalog {

    /**
     * With namespace processing turned off in Parse, every require() call passes this null
     * namespace, so only the event type and the element name are checked.
     */
    private static final String ns = null;

    /**
     * readDiaries replaces this list as a whole, so a second <diaries> element overwrites the
     * first instead of adding to it.
     */
    private ArrayList<Diary> myDiaries;
    /**
     * Starts as an empty Client, so getClient returns a non-null value before any parsing.
     * readClient swaps in a new instance for each <client> element.
     */
    private Client myClient;

    DiaryCatalog() {
        myDiaries = new ArrayList<>();
        myClient = new Client();
    }

    //##################################################################################################
    //###
    //### Properties
    //###
    //##################################################################################################

    Client getClient() {
        return myClient;
    }

    void setClient(Client value) {
        myClient = value;
    }

    ArrayList<Diary> getDiaries() {
        // Returns the list itself, so a caller who changes it changes the catalog.
        return myDiaries;
    }

    void setDiaries(ArrayList<Diary> value) {
        myDiaries = value;
    }

    //##################################################################################################
    //###
    //### Parser
    //###
    //##################################################################################################

    static DiaryCatalog Parse(String blob) {
        DiaryCatalog catalog = null;
        if (blob == null)
            return null;
        // Returns null for a null blob and whenever parsing throws, because every exception is
        // caught here and only printed. This includes a NumberFormatException from a bad <id>.
        try {
            // The text is encoded as UTF-8 bytes so that the pull parser can read it as a stream.
            InputStream is = new ByteArrayInputStream(blob.getBytes("utf-8"));
            catalog = Parse(is);
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return catalog;
    }

    static DiaryCatalog Parse(InputStream is) throws XmlPullParserException, IOException {
        DiaryCatalog catalog;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding tells the parser to detect the encoding from the input, for example
            // from an XML declaration.
            parser.setInput(is, null);
            // Skips any prolog and stops on the root start tag, which readDiaryCatalog requires to
            // be <diarycatalog>. Any other root throws XmlPullParserException.
            parser.nextTag();
            catalog = new DiaryCatalog();
            catalog.readDiaryCatalog(parser);
        } finally {
            // Closes the stream even when parsing throws, and the exception still reaches the
            // caller.
            is.close();
        }
        return catalog;
    }

    private void readDiaryCatalog(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "diarycatalog");
        // Each pass sees the start tag of a direct child, and the child reader or skip consumes
        // everything through that child's end tag. So the END_TAG that ends this loop is
        // </diarycatalog> itself. Text and whitespace between children fail the START_TAG check
        // below and are ignored.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("diaries")) {
                readDiaries(parser);
            } else if (name.equals("client")) {
                readClient(parser);
            } else {
                skip(parser);
            }
        }
    }

    private Client readClient(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "client");
        Client c = new Client();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("id")) {
                // For <id/>, readString returns an empty string and Long.parseLong then throws
                // NumberFormatException. An empty or non-numeric id therefore aborts the whole
                // parse, here and in the diary and craft readers.
                c.setID(Long.parseLong(readString(parser, "id")));
            } else if (name.equals("label")) {
                c.setLabel(readString(parser, "label"));
            } else {
                skip(parser);
            }
        }
        // Makes the parsed client the catalog's client as a side effect. The return value is the
        // same object.
        setClient(c);
        return c;
    }

    private void readDiaries(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "diaries");
        ArrayList<Diary> entries = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("diary")) {
                Diary e = readDiary(parser);
                if (e != null)
                    entries.add(e);
            } else {
                skip(parser);
            }
        }
        // Replaces the diary list rather than merging into it. An empty <diaries/> leaves an empty
        // list, since the loop ends at once on its END_TAG.
        setDiaries(entries);
    }

    private Diary readDiary(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "diary");
        // Only id, label, code and crafts are read. Every other child element is skipped, so
        // dates, weather, temperature, visitors and media keep their defaults.
        Diary d = new Diary();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("id")) {
                d.setID(Long.parseLong(readString(parser, "id")));
            } else if (name.equals("label")) {
                d.setLabel(readString(parser, "label"));
            } else if (name.equals("code")) {
                d.setCode(readString(parser, "code"));
            } else if (name.equals("crafts")) {
                // readCrafts attaches its list to d directly instead of returning it.
                readCrafts(parser, d);
            } else {
                skip(parser);
            }
        }
        return d;
    }

    private void readCrafts(XmlPullParser parser, Diary d) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "crafts");
        ArrayList<Craft> crafts = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("craft")) {
                Craft c = readCraft(parser);
                if (c != null)
                    crafts.add(c);
            } else {
                skip(parser);
            }
        }
        d.setCrafts(crafts);
    }

    private Craft readCraft(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "craft");
        Craft c = new Craft();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("id")) {
                c.setID(Long.parseLong(readString(parser, "id")));
            } else if (name.equals("label")) {
                c.setLabel(readString(parser, "label"));
            } else {
                skip(parser);
            }
        }
        return c;
    }

    private String readString(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, name);
        // Stays empty for an element without text, such as <label/> or <label></label>, where
        // next() lands straight on the end tag.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        // Throws XmlPullParserException if a nested element follows the text, because nextTag then
        // stops on that start tag instead of this element's end tag.
        parser.require(XmlPullParser.END_TAG, ns, name);
        return result;
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must start on a start tag. Otherwise the depth count would not belong to the element
        // being skipped.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting so the whole subtree is consumed. For example, <a><b/></a> takes depth 1,
        // 2, 1, 0 and stops on </a>, and the caller's loop then moves past it.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    // Escapes characters with special meaning in XML; null becomes an empty string.
    private static String escapeXml(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

    //##################################################################################################
    //###
    //### Diary
    //###
    //##################################################################################################

    static class Diary extends BaseObject {

        /**
         * Kept non-null by the constructor and by setCrafts, which turns null into an empty list.
         * getCraftById and UpdateCraft rely on this and have no null check.
         */
        private List<Craft> myCrafts;
        /**
         * Chooses the type attribute that ToXml writes: "project" when true, "construction"
         * otherwise.
         */
        private boolean myProjectDiary = false;
        private String myCode;
        /**
         * Written as <receiverid> only when positive. Zero, the default, leaves the element out.
         */
        private long myReceiver;

        private Date myFromDate;
        private Date myToDate;
        private String myWeather;
        /**
         * ToXml always writes this value, so an unset temperature appears as 0.
         */
        private int myTemperature;
        /**
         * Filled by addUniqueVisitor. setVisitors can replace it with any list, including null,
         * and ToXml checks for null before writing.
         */
        private List<String> myVisitors;
        private String myOthersPresent;
        private List<Medium> myMedia;


        Diary() {
            myCrafts = new ArrayList<>();
            myVisitors = new ArrayList<>();
            myMedia = new ArrayList<>();
        }

        boolean isProjectDiary() {
            return myProjectDiary;
        }

        void setProjectDiary(boolean projectDiary) {
            myProjectDiary = projectDiary;
        }

        long getReceiver() {
            return myReceiver;
        }

        void setReceiver(long value) {
            myReceiver = value;
        }

        String getCode() {
            return myCode;
        }

        void setCode(String value) {
            myCode = value;
        }

        List<Craft> getCrafts() {
            return myCrafts;
        }

        void setCrafts(List<Craft> values) {
            myCrafts = (values == null) ? new ArrayList<Craft>() : values;
        }

        Date getFromDate() {
            return myFromDate;
        }

        void setFromDate(Date value) {
            myFromDate = value;
        }

        Date getToDate() {
            return myToDate;
        }

        void setToDate(Date value) {
            myToDate = value;
        }

        String getWeather() {
            return myWeather;
        }

        void setWeather(String value) {
            myWeather = value;
        }

        int getTemperature() {
            return myTemperature;
        }

        void setTemperature(int value) {
            myTemperature = value;
        }

        List<String> getVisitors() {
            return myVisitors;
        }

        void setVisitors(List<String> value) {
            myVisitors = value;
        }

        String getOthersPresent() {
            return myOthersPresent;
        }

        void setOthersPresent(String value) {
            myOthersPresent = value;
        }

        List<Medium> getMedia() {
            return myMedia;
        }

        void setMedia(List<Medium> value) {
            myMedia = value;
        }


        //--------------------------------------------------------------------------------------------------
        //--- Utility
        //--------------------------------------------------------------------------------------------------

        Craft getCraftById(long craftId) {
            // Linear search that returns the first craft with this ID and skips null entries.
            // Returns null when nothing matches.
            for(Craft c:getCrafts()) {
                if (c != null && c.getID() == craftId)
                    return c;
            }
            return null;
        }

        Craft UpdateCraft(long craftId, int foreman, int wSkilled, int wUnskilled, String comment) {
            // Works as an upsert by ID: an unknown ID appends a new Craft, and a known one is
            // changed in place. All four values are overwritten, so passing 0 or null clears them.
            Craft c = getCraftById(craftId);
            if (c == null) {
                c = new Craft();
                c.setID(craftId);
                getCrafts().add(c);
            }
            c.setForeMen(foreman);
            c.setSkilledWorkers(wSkilled);
            c.setUnskilledWorkers(wUnskilled);
            c.setComment(comment);
            return c;
        }

        Medium UpdateMedium(String fileName, String filePath, String uri, String description) {
            // Always appends a new Medium. Calling it twice with the same file adds two entries,
            // and ToXml encodes each of them in full.
            Medium m = new Medium();
            m.setImageUri(uri);
            m.setFilePath(filePath);
            m.setFileName(fileName);
            m.setDescription(description);
            getMedia().add(m);
            return m;
        }

        void UpdateVisitors(String othersPresent,boolean bauherr, boolean gu,boolean architekt, boolean oeba) {
            // The others-present text is replaced, but the flags only add labels. A false flag
            // does not remove a label already in the list.
            setOthersPresent(othersPresent);
            if (bauherr) addUniqueVisitor("Bauherr");
            if (gu) addUniqueVisitor("GU");
            if (architekt) addUniqueVisitor("Architekt");
            if (oeba) addUniqueVisitor("Oeba");

        }

        void addUniqueVisitor(String visitor) {
            // contains uses equals, so the check matches the exact, case-sensitive label.
            if (!myVisitors.contains(visitor))
                myVisitors.add(visitor);
        }

        void ToXml(Context context, StringBuilder builder) {

            // For example, a local 14:05 in a zone two hours ahead of UTC is written as
            // T12:05:00Z.
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
            df.setTimeZone(tz);

            if (isProjectDiary())
                builder.append("<diary type=\"project\">");
            else
                builder.append("<diary type=\"construction\">");

            if (getReceiver() > 0) {
                builder.append("<receiverid>");
                builder.append(getReceiver());
                builder.append("</receiverid>");
            }

            // The ID from BaseObject is written under <projectid>, not <id>.
            builder.append("<projectid>");
            builder.append(getID());
            builder.append("</projectid>");

            if (getFromDate() != null) {
                builder.append("<from>");
                builder.append(df.format(getFromDate()));
                builder.append("</from>");
            }

            if (getToDate() != null) {
                builder.append("<to>");
                builder.append(df.format(getToDate()));
                builder.append("</to>");
            }

            // Weather is left out when null or empty, while temperature below is always written.
            if (myWeather != null && myWeather.length() > 0) {
                builder.append("<weather>");
                builder.append(escapeXml(getWeather()));
                builder.append("</weather>");
            }

            builder.append("<temperature>");
            builder.append(getTemperature());
            builder.append("</temperature>");

            List<String> visitors = getVisitors();
            // Null visitor entries are skipped, so a list of only nulls gives an empty
            // <visitors></visitors>.
            if (visitors != null && visitors.size() > 0) {
                builder.append("<visitors>");
                for (int i = 0; i < visitors.size(); i++) {
                    if (visitors.get(i) != null) {
                        builder.append("<visitor>");
                        builder.append(escapeXml(visitors.get(i)));
                        builder.append("</visitor>");
                    }
                }
                builder.append("</visitors>");
            }

            if (myOthersPresent != null && myOthersPresent.length() > 0) {
                builder.append("<otherspresent>");
                // Free text is escaped, e.g. "A & B" becomes "A &amp; B".
                builder.append(escapeXml(myOthersPresent));
                builder.append("</otherspresent>");
            }

            List<Medium> media = getMedia();
            if (media != null && media.size() > 0) {
                builder.append("<media>");
                for (int i = 0; i < media.size(); i++) {
                    // Each medium reads its file or content URI at this point. Building the XML
                    // therefore does I/O and holds each file's Base64 text in memory.
                    media.get(i).ToXml(context, builder);
                }
                builder.append("</media>");
            }

            List<Craft> crafts = getCrafts();
            if (crafts != null && crafts.size() > 0) {
                builder.append("<crafts>");
                for (int i = 0; i < crafts.size(); i++) {
                    // Null entries are skipped, as with visitors.
                    if (crafts.get(i) != null)
                        crafts.get(i).ToXml(builder);
                }
                builder.append("</crafts>");
            }
            builder.append("</diary>");
        }

    }


    //##################################################################################################
    //###
    //### Craft
    //###
    //##################################################################################################

    static class Craft extends BaseObject {

        private int myForeMen;    // number of foremen
        private int mySkilledWorkers;  // number of skilled workers
        private int myUnskilledWorkers;
        private String myComment;


        int getForeMen() {
            return myForeMen;
        }

        void setForeMen(int value) {
            myForeMen = value;
        }

        int getSkilledWorkers() {
            return mySkilledWorkers;
        }

        void setSkilledWorkers(int value) {
            mySkilledWorkers = value;
        }

        int getUnskilledWorkers() {
            return myUnskilledWorkers;
        }

        void setUnskilledWorkers(int value) {
            myUnskilledWorkers = value;
        }

        String getComment() {
            return myComment;
        }

        void setComment(String value) {
            myComment = value;
        }

        void ToXml(StringBuilder builder) {
            // Always writes all five child elements. Counts are plain decimal integers, and a null
            // comment becomes an empty <comment></comment>, unlike the optional elements
            // Diary.ToXml leaves out.
            builder.append("<craft>");
            builder.append("<id>");
            builder.append(getID());
            builder.append("</id>");
            builder.append("<foremen>");
            builder.append(getForeMen());
            builder.append("</foremen>");
            builder.append("<skilledworkers>");
            builder.append(getSkilledWorkers());
            builder.append("</skilledworkers>");
            builder.append("<unskilledworkers>");
            builder.append(getUnskilledWorkers());
            builder.append("</unskilledworkers>");
            builder.append("<comment>");
            builder.append(escapeXml(getComment()));
            builder.append("</comment>");
            builder.append("</craft>");
        }

    }

    //##################################################################################################
    //###
    //### Client
    //###
    //##################################################################################################

    static class Client extends BaseObject {

    }

    //##################################################################################################
    //###
    //### Medium
    //###
    //##################################################################################################

    static class Medium {

        private String myFileName;
        /**
         * Used for the data only when myFilePath is null or empty. A non-empty path takes
         * precedence even if that file does not exist.
         */
        private String myImageUri;
        private String myFilePath;
        private String myDescription;

        String getFileName() {
            return myFileName;
        }

        void setFileName(String value) {
            myFileName = value;
        }

        String getImageUri() {
            return myImageUri;
        }

        void setImageUri(String value) {
            myImageUri = value;
        }

        String getDescription() {
            return myDescription;
        }

        void setDescription(String value) {
            myDescription = value;
        }

        String getFilePath() {
            return myFilePath;
        }

        void setFilePath(String value) {
            myFilePath = value;
        }

        void ToXml(Context context, StringBuilder builder) {
            // Description and file name are escaped and always written, as empty elements when
            // null. <data> follows only when AppendFileData reaches the point of writing it.
            builder.append("<medium>");
            builder.append("<description>");
            builder.append(escapeXml(getDescription()));
            builder.append("</description>");

            builder.append("<filename>");
            builder.append(escapeXml(getFileName()));
            builder.append("</filename>");

            AppendFileData(context, builder);

            builder.append("</medium>");
        }

        void AppendFileData(Context context, StringBuilder builder) {
            ByteArrayOutputStream buffer;
            // A non-empty file path wins and the URI is then ignored. A path whose file does not
            // exist writes no <data>.
            if (getFilePath() != null && getFilePath().length() > 0) {
                File file = new File(getFilePath());
                if (file.exists()) {
                    if (file.length() > Integer.MAX_VALUE) {
                        Log.e("Sol-IT", "File to large");
                    }

                    buffer = new ByteArrayOutputStream();
                    // The whole file is buffered in memory, read 8 KiB at a time before encoding.
                    // read returns -1 at the end of the stream, which ends the loop.
                    byte[] tmp = new byte[8192];
                    int count;
                    try (FileInputStream fis = new FileInputStream(file)) {
                        count = fis.read(tmp, 0, tmp.length);
                        while (count > 0) {
                            buffer.write(tmp, 0, count);
                            count = fis.read(tmp, 0, tmp.length);
                        }
                    } catch (FileNotFoundException ex) {
                        // This catch must come before the IOException catch because
                        // FileNotFoundException is its subclass, and Java rejects a subclass catch
                        // after its superclass.
                        Log.e("Sol-IT", "File not found: " + ex.toString());
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        Log.e("Sol-IT", "Can not read file: " + ex.toString());
                        ex.printStackTrace();
                        // A read error midway writes no <data>, rather than part of the file.
                        return;
                    }

                    builder.append("<data>");
                    // Base64.DEFAULT breaks the output into lines of at most 76 characters, so the
                    // element text contains newlines. Every 3 input bytes become 4 characters.
                    builder.append(Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT));
                    builder.append("</data>");
                }
            } else if (getImageUri() != null) {
                Uri uri = Uri.parse(getImageUri());
                buffer = new ByteArrayOutputStream();
                byte[] tmp = new byte[8192];
                int count;
                // The content resolver opens content and file URIs alike. try-with-resources
                // closes the stream even when a read fails.
                try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                    count = is.read(tmp, 0, tmp.length);
                    while (count > 0) {
                        buffer.write(tmp, 0, count);
                        count = is.read(tmp, 0, tmp.length);
                    }
                } catch (FileNotFoundException ex) {
                    Log.e("Sol-IT", "File not found: " + ex.toString());
                    ex.printStackTrace();
                } catch (IOException ex) {
                    Log.e("Sol-IT", "Can not read file: " + ex.toString());
                    ex.printStackTrace();
                    // As in the file branch, a read failure leaves <data> out.
                    return;
                }

                builder.append("<data>");
                builder.append(Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT));
                builder.append("</data>");
            }
        }
    }
}
