/*
 * SAX callbacks that build an AlarmTextList from the alarm-text XML. A messages element creates
 * the list and sets its language, alarms sets category and version, each complete alarm element
 * adds a template, and each property element adds a unit to the latest accepted alarm. The result
 * is read from alarmTextList once parsing ends, and stays null when no messages element appears.
 * Element order matters: alarms and alarm elements use the list that messages creates.
 */
package com.bralador.ams.notifier.translation;

import android.util.Log;

import com.bralador.android.tool.Parse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AlarmTextXMLHandler extends DefaultHandler {

    // enums for all XML elements we expect see need to parse
    public enum XMLTag {
        /**
         * _UNKNOWNTAG_ is the fallback for any element name not listed, which the switch only
         * logs.
         */
        messages, alarms, alarm, property, _UNKNOWNTAG_
    }

    public enum XMLattribut {
        /**
         * Attribute names, looked up through each constant's name.
         */
        language, category, version, majorcode, minorcode, message, id, unit
    }

    // current XML element we are parsing
    Boolean currentElement = false;
    String currentValue = null;

    // AlarmText list, this is the resulting object
    public AlarmTextList alarmTextList = null;

    // AlarmText we are currently parsing
    AlarmTextList.AlarmText currentAlarmText;


    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
            throws SAXException {
        currentElement = true;
        // Matched on localName; a second messages element starts a new list and drops the earlier
        // one.
        XMLTag tag = Parse.enumElement(XMLTag.class, localName, XMLTag._UNKNOWNTAG_);

        switch (tag) {
            case messages:
                alarmTextList = new AlarmTextList();
                String lang = attributes.getValue(XMLattribut.language.toString());
                alarmTextList.setLanguage(lang);
                break;
            // An alarms or alarm element before messages meets a null list; the exception ends the
            // parse and parseLanguage returns null.
            case alarms:
                String category = attributes.getValue(XMLattribut.category.toString());
                alarmTextList.setCategory(category);
                String version = attributes.getValue(XMLattribut.version.toString());
                alarmTextList.setVersion(version);
                break;
            case alarm:
                String majorcode = attributes.getValue(XMLattribut.majorcode.toString());
                String minorcode = attributes.getValue(XMLattribut.minorcode.toString());
                String message = attributes.getValue(XMLattribut.message.toString());
                // An incomplete alarm is skipped, and so are its properties.
                currentAlarmText = null;
                if (majorcode != null && minorcode != null && message != null)
                    currentAlarmText = alarmTextList.addAlarm(majorcode, minorcode, message);
                else
                    Log.e("VMS", "alarm Null problem!");
                break;
            case property:
                String id = attributes.getValue(XMLattribut.id.toString());
                String unit = attributes.getValue(XMLattribut.unit.toString());
                // A property goes to the most recent complete alarm; the false result of
                // addProperty for an unknown id is ignored.
                if (id != null && unit != null && currentAlarmText != null)
                    currentAlarmText.addProperty(id, unit);
                else
                    Log.e("VMS", "property Null problem!");
                break;
            case _UNKNOWNTAG_:
                Log.e("VMS", "_UNKNOWNTAG_ " + localName);
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        currentElement = false;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        // Keeps only the first text chunk after a start tag, since the flag is cleared once it is
        // read.
        if (currentElement) {
            currentValue = new String(ch, start, length);
            currentElement = false;
        }
    }
}
