/*
 * Holds one language's alarm message templates, keyed by major and minor code, and turns an
 * Alarm's codes and supporting data into its translatedMessage. The XML handler fills it through
 * addAlarm and addProperty. formatAlarmMessage then takes one of these paths: a fixed text for the
 * start-up notice, supportingdata6 as it is for some alarms, a "{major_minor}" placeholder when no
 * template exists, or AlarmText.formatAlarm, which fills placeholders and adds units, teat and
 * animal details. Unit and animal words come from AppTranslation, so its texts should be loaded
 * before formatting.
 */
package com.bralador.ams.notifier.translation;

import com.bralador.ams.notifier.alarm.Alarm;
import com.bralador.android.tool.Parse;

import java.util.Hashtable;

public class AlarmTextList {

    /**
     * Names that a property id must match for addProperty to accept it; each one picks the
     * supporting data field whose value gets a unit suffix.
     */
    public enum FormatParameter {
        supportingdata1,
        supportingdata2,
        supportingdata3,
        supportingdata4,
        supportingdata5,
        supportingdata6
    }

    /**
     * Units read from a property's unit text; getFormatedParameter translates only celsius, yield,
     * bar and kpa, so MSMilkDestination adds no suffix.
     */
    public enum Unit {
        celsius,
        yield,
        bar,
        kpa,
        MSMilkDestination
    }

    /**
     * Teat labels in bit order: getTeatMessage maps 0x01 to LF, 0x02 to RF, 0x04 to LR and 0x08 to
     * RR.
     */
    public enum Teat {
        LF,
        RF,
        LR,
        RR
    }


    private String language;
    private String version;
    private String category;
    /**
     * Templates keyed as "major_minor", e.g. "110_1"; a second alarm with the same codes replaces
     * the first.
     */
    Hashtable<String, AlarmText> alarmTexts = new Hashtable<String, AlarmText>();


    /**
     * Returns the new entry so the parser can attach its properties to it.
     */
    public AlarmText addAlarm(String majorcode, String minorcode, String message) {
        AlarmText at = new AlarmText(majorcode, minorcode, message);
        alarmTexts.put(majorcode + "_" + minorcode, at);
        return at;
    }

    public String getVersion() {
        return version;
    }

    public String getCategory() {
        return category;
    }

    public void setLanguage(String lang) {
        this.language = lang;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Null alarms are ignored; every other alarm leaves with translatedMessage set by exactly one
     * of the branches below.
     */
    public void formatAlarmMessage(Alarm alarm) {
        if (alarm == null)
            return;

        // Codes -1 and -1 mark the start-up notice, which gets the AlarmServiceStarted text
        // instead of a template.
        if (alarm.major == -1 && alarm.minor == -1)
        {
            //if notification app has just started there is nothing to do here
            alarm.translatedMessage = AppTranslation.getTranslation(AppTranslation.Key.AlarmServiceStarted);
            return;
        }

        //if alarm from AMRDevice just use supportingdata6 as it is
        if (alarm.devicetype.equalsIgnoreCase("AmrDevice")
                && alarm.supportingdata6 != null
                && alarm.supportingdata6.length() > 0)
        {
            alarm.translatedMessage = alarm.supportingdata6;
        } else if (alarm.minor == 1
                && alarm.major == 200
                && alarm.supportingdata6 != null
                && alarm.supportingdata6.length() > 0
        ) {
            alarm.translatedMessage = alarm.supportingdata6;
        } else {

            // For major 110 and minor 1 the text in supportingdata6 replaces supportingdata1
            // before formatting, so {SupportingData1} and {sourcename} show it.
            if (alarm.minor == 1 && alarm.major == 110 && alarm.supportingdata6 != null && alarm.supportingdata6.length() > 0) {
                alarm.supportingdata1 = alarm.supportingdata6; // SD1 has source name
            }
            AlarmText alarmText = alarmTexts.get(alarm.major + "_" + alarm.minor);
            if (alarmText == null) {
                // With no template the message shows the codes, e.g. major 110 and minor 7 give
                // "{110_7}".
                alarm.translatedMessage = "{" + alarm.major + "_" + alarm.minor + "}";
            } else {
                alarmText.formatAlarm(alarm);
            }
        }
    }

    @Override
    public String toString() {
        // Sized at about 50 characters per entry; prints one template per line in Hashtable order,
        // which is unspecified.
        StringBuilder sb = new StringBuilder(alarmTexts.size() * 50);

        for (AlarmText at : alarmTexts.values())
            sb.append(at.toString() + "\n");

        return sb.toString();
    }

    /**
     * One template: message holds placeholders such as {SupportingData1} to {SupportingData6},
     * {devicename} and {sourcename}, and properties give units to chosen supporting data fields.
     */
    public class AlarmText {
        int major;
        int minor;
        String message;
        Hashtable<FormatParameter, AlarmProperty> properties;

        public AlarmText(String majorcode, String minorcode, String message) {
            major = Parse.Integer(majorcode, -1);
            minor = Parse.Integer(minorcode, -1);
            this.message = message;
        }

        /**
         * Creates the map on the first call; returns false and stores nothing when the id maps to
         * no FormatParameter. A repeated id replaces the earlier property.
         */
        public boolean addProperty(String id, String unit) {
            if (properties == null)
                properties = new Hashtable<FormatParameter, AlarmProperty>();

            FormatParameter key = Parse.enumElement(FormatParameter.class, id, null);
            if (key == null)
                return false;

            AlarmProperty ap = new AlarmProperty(id, unit);

            properties.put(key, ap);

            return true;
        }

        /**
         * Builds the text from the template in this order: fills the six supporting data
         * placeholders with values and units, blanks {devicename}, puts supportingdata1 in
         * {sourcename}, builds a teat suffix when supportingdata6 is "Teat", trims trailing
         * spaces, then appends the animal part.
         */
        public void formatAlarm(Alarm alarm) {
            if (alarm == null)
                return;

            String s = message;

            // Override with text from supportingdata6
            if (alarm.major == 1 && alarm.minor == 200 && alarm.supportingdata6 != null && alarm.supportingdata6.length() > 0) {
                s = alarm.supportingdata6;
            }

            // Properties
            if (alarm.major == 1 && alarm.minor == 110 && alarm.supportingdata6 != null && alarm.supportingdata6.length() > 0) {
                alarm.supportingdata1 = alarm.supportingdata6; // SD1 has source name
            }
            // Each placeholder gets its field's value, empty when null, plus a unit when a
            // property exists for that field.
            s = s.replace("{SupportingData1}", getFormatedParameter(alarm.supportingdata1, FormatParameter.supportingdata1));
            s = s.replace("{SupportingData2}", getFormatedParameter(alarm.supportingdata2, FormatParameter.supportingdata2));
            s = s.replace("{SupportingData3}", getFormatedParameter(alarm.supportingdata3, FormatParameter.supportingdata3));
            s = s.replace("{SupportingData4}", getFormatedParameter(alarm.supportingdata4, FormatParameter.supportingdata4));
            s = s.replace("{SupportingData5}", getFormatedParameter(alarm.supportingdata5, FormatParameter.supportingdata5));
            s  = s.replace("{SupportingData6}", getFormatedParameter(alarm.supportingdata6, FormatParameter.supportingdata6));

            // Teat
            String message = "";
            // message is still empty here, so {devicename} always becomes an empty string.
            s = s.replace("{devicename}", message);
            s = s.replace("{sourcename}", alarm.supportingdata1 == null ? "" : alarm.supportingdata1);
            if (alarm.supportingdata6 != null && alarm.supportingdata6.equalsIgnoreCase("Teat")) {

                // supportingdata4 holds teat bits in its low four bits and cup bits above them;
                // e.g. 35 is 0x23, giving cup bits 0x2 and teat bits 0x3, so the suffix is "
                // (Teat:LF RF Cup:2)". A value read as 0 gives " ()".
                int teatdata = Parse.Integer(alarm.supportingdata4, 0);
                String cupMessage = this.getCupMessage(teatdata >> 4);
                String teatMessage = this.getTeatMessage(teatdata & 0xF);
                message = "";
                if (teatMessage.length() > 0)
                    message = message + teatMessage;

                if (cupMessage.length() > 0) {
                    if (message.length() > 0)
                        message = message + " ";

                    message = message + cupMessage;
                }
                message = " (" + message + ")";
            }

            // if sourcename ends with " ", remove last letter
            while (s.endsWith(" ")) {
                // Trims trailing spaces, such as those left by an empty placeholder at the end, so
                // the punctuation check below sees the last real character.
                s = s.substring(0, s.length() - 1);
            }

            // animal
            if (alarm.animal != null && alarm.animal.length() > 0) {
                // Adds a period unless the text ends in ! or ., then appends the Animal text, used
                // as a String.format pattern with the animal, and the teat suffix; without an
                // animal the teat suffix is dropped.
                if (!s.endsWith("!") && !s.endsWith(".")) {
                    s = s + ".";
                }

                String animalStr = String.format(AppTranslation.getTranslation(AppTranslation.Key.Animal), alarm.animal);
                s = s + " " + animalStr + message;
            }

            alarm.translatedMessage = s;
        }

        /**
         * Lists each set bit of the low four after "Teat:", then drops the trailing space; e.g.
         * 0x9 gives "Teat:LF RR", and 0 gives an empty string.
         */
        private String getTeatMessage(int teatdata) {
            String message = "";
            if (teatdata == 0)
                return message;

            message = "Teat:";
            if ((teatdata & 0x01) == 0x01)
                message = message + Teat.values()[0] + " ";

            if ((teatdata & 0x02) == 0x02)
                message = message + Teat.values()[1] + " ";

            if ((teatdata & 0x04) == 0x04)
                message = message + Teat.values()[2] + " ";

            if ((teatdata & 0x08) == 0x08)
                message = message + Teat.values()[3] + " ";

            // Strip last character
            message = message.substring(0, message.length() - 1);
            return message;
        }

        /**
         * Same scheme with cup numbers 1 to 4 for bits 0x1 to 0x8; e.g. 0x5 gives "Cup:1 3".
         */
        private String getCupMessage(int cupdata) {
            String message = "";
            if (cupdata == 0)
                return message;

            message = "Cup:";
            if ((cupdata & 0x01) == 0x01)
                message = message + 1 + " ";

            if ((cupdata & 0x02) == 0x02)
                message = message + 2 + " ";

            if ((cupdata & 0x04) == 0x04)
                message = message + 3 + " ";

            if ((cupdata & 0x08) == 0x08)
                message = message + 4 + " ";

            // Strip last character
            message = message.substring(0, message.length() - 1);
            return message;
        }

        /**
         * Returns the value, "" for null, plus a suffix only when this field has a property: a
         * known Unit adds a space and its translated name, and a null unit adds a space and the
         * raw property text. E.g. 38.5 with unit text celsius gives 38.5, a space and the
         * UnitCelsius text.
         */
        private String getFormatedParameter(String value, FormatParameter id) {
            if (value == null)
                value = "";

            if (properties == null)
                return value; // There is no properties at all

            AlarmProperty ap = properties.get(id);
            if (ap == null)
                return value; // There is no properties for this id

            String unit = "";

            if (ap.unit != null) {
                switch (ap.unit) {
                    case celsius:
                        unit = " " + AppTranslation.getTranslation(AppTranslation.Key.UnitCelsius);
                        break;
                    case bar:
                        unit = " " + AppTranslation.getTranslation(AppTranslation.Key.UnitBar);
                        break;
                    case yield:
                        unit = " " + AppTranslation.getTranslation(AppTranslation.Key.UnitYield);
                        break;
                    case kpa:
                        unit = " " + AppTranslation.getTranslation(AppTranslation.Key.UnitKiloPascal);
                        break;
                }
                // An untranslated unit comes back in braces, e.g. "{UnitBar}", so the raw text is
                // used instead, giving e.g. "2.5 bar".
                if (unit.contains("{")) unit = " " + ap.text; // unit is not translated
            } else
                unit = " " + ap.text; // Use plain text

            return value + unit;
        }

        @Override
        public String toString() {
            return "" + major + ", " + minor + ": " + message;
        }
    }
    /**
     * Keeps the raw unit text from the XML, used as the suffix when unit is null or its
     * translation is missing, and the Unit parsed from that same text.
     */
    private class AlarmProperty {
        String id;
        String text;
        Unit unit;

        public AlarmProperty(String id, String text) {
            this.id = id;
            this.text = text;
            this.unit = Parse.enumElement(Unit.class, text, null);
        }

        public String toString() {
            return id + ": " + unit;
        }

    }
}
