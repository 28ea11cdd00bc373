/*
 * Persists one user's login settings as a small XML document in app-private storage: writeToString
 * builds the XML, writeToXml writes a string to a named file, and writeUserToXml chains the two,
 * turning any exception into false.
 */
package com.quasatec.client.android.users;

import android.content.Context;
import android.util.Xml;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class LocalUserManager {


    /**
     * Produces users/user with name, an optional pwd and login_remember as true or false; the pwd
     * element is written only when remember is set.
     */
    public static String writeToString(String pre_username, String pre_pwd,
            boolean pre_loginRemember) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("utf-8", true);
        serializer.startTag("", "users");
        serializer.startTag("", "user");
        serializer.startTag("", "name");
        serializer.text(pre_username);
        serializer.endTag("", "name");
        if(pre_loginRemember){
            serializer.startTag("", "pwd");
            serializer.text(pre_pwd);
            serializer.endTag("", "pwd");
        }

        serializer.startTag("", "login_remember");
        serializer.text(String.valueOf(pre_loginRemember));
        serializer.endTag("", "login_remember");

        serializer.endTag("", "user");
        serializer.endTag("", "users");

        serializer.endDocument();
        return writer.toString();
    }


    public static boolean writeToXml(Context context, String file, String sb) throws Exception{
        // MODE_PRIVATE replaces the file's content, so only the latest string is kept.
        OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        OutputStreamWriter outw = new OutputStreamWriter(out);
        // Closing the writer flushes its buffer before out is closed in finally; true is returned
        // only when nothing threw.
        try {
            outw.write(sb);
            outw.close();
        } finally {
            out.close();
        }
        return true;
    }


    /**
     * Any failure, from building the XML or writing the file, is printed and reported as false
     * instead of thrown.
     */
    public static boolean writeUserToXml(Context context, String file, String username,
            String pwd, boolean loginRemember) {

        try {
            return writeToXml(context, file, writeToString(username, pwd, loginRemember));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
