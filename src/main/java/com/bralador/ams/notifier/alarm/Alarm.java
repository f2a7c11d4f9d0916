/*
 * Models one alarm and converts it to and from a newline-separated text form. toString writes 17
 * fields in a fixed order, and the String constructor reads them back by position, setting isOk
 * only when id, minor and major parsed. The field-by-field constructor parses numbers with a
 * default of -1 and reads severity by name or by index. devicetype is not part of the text form,
 * so it reads back as null.
 */
package com.bralador.ams.notifier.alarm;

import android.util.Log;

import com.bralador.ams.notifier.translation.AppTranslation;
import com.bralador.android.tool.DateTime;
import com.bralador.android.tool.Parse;

import java.util.Date;

/**
 * Higher ids sort first; alarms with the same id compare equal.
 */
public class Alarm implements Comparable<Alarm> {

	/**
	 * Field separator of the text form, so field values must not contain a newline, or every later
	 * field shifts when read back.
	 */
	public static final String sep="\n";
	public static final int maxNumberOfAlarms=42;
	public int id; 
	public int minor;
	public int major;
	public EnumSeverity severity;
	public String device;
	public String devicetype;
	public String animal;
	public String supportingdata1;
	public String supportingdata2;
	public String supportingdata3;
	public String supportingdata4;
	public String supportingdata5;
	public String supportingdata6;
	public String vmscontroller;
	public Date eventdatetime;
	public String serverTime;
	public int status;
	public String translatedMessage;
	public boolean isNotified=false;
	public boolean silent=false;
	public boolean confirmed=false;
	public boolean isOk=true;

	public static Alarm getTheNoAlarmAlarm(){
		return new Alarm();
	}
	/**
	 * Placeholder values: numbers of -1 mark no real alarm, and it starts silent and confirmed,
	 * with the service-started message.
	 */
	private Alarm(){
		id=-1; 
		minor=-1;
		major=-1;
		severity=EnumSeverity.InfoMessage;
		device="";
		devicetype="";
		animal="";
		supportingdata1="";
		supportingdata2="";
		supportingdata3="";
		supportingdata4="";
		supportingdata5="";
		supportingdata6="";
		vmscontroller="";
		eventdatetime= new Date();
		serverTime= DateTime.GetUTCDate(null);
		status=1;
		translatedMessage= AppTranslation.getTranslation(AppTranslation.Key.AlarmServiceStarted);
		isNotified=false;
		silent=true;
		confirmed=true;
	}
	public Alarm(String serializedData){
		isOk=createFromSerialData(serializedData);
	}
	public Alarm(
			String _id, 
			String _minor,
			String _major,
			String _severity,			 
			String deviceId,
			String _devicetype,
			String _animal,
			String _supportingdata1,
			String _supportingdata2,
			String _supportingdata3,
			String _supportingdata4,
			String _supportingdata5,
			String _supportingdata6,
			String vmsController,
			String _serverTime,
			String _translatedMessage)
	{
		id=Parse.Integer(_id,-1); 
		minor= Parse.Integer(_minor,-1);
		major=Parse.Integer(_major,-1);
		// Severity is tried first as an enum name, then as an index. For example, "2" gives
		// FailureReport, while text that parses to -1 or to a number past the 7 values throws and
		// falls back to UserNotification.
		EnumSeverity sev=Parse.enumElement(EnumSeverity.class, _severity, null);
		if(sev==null) {
			// This kicks in when the device sends int values for severity...
			try {
				sev =EnumSeverity.values()[Parse.Integer(_severity, -1)];
			} catch (Exception e) {
				Log.e("VMS", "Invalid severity on alarm " + id);
				sev=EnumSeverity.UserNotification;
			}
		}
		severity=sev;	

		// Only the device is defaulted to "". The other strings, the message too, may stay null
		// and would then serialize as "null".
		device=deviceId==null ? "" : deviceId;
		devicetype=_devicetype;
		animal=_animal;
		supportingdata1=_supportingdata1;
		supportingdata2=_supportingdata2;
		supportingdata3=_supportingdata3;
		supportingdata4=_supportingdata4;
		supportingdata5=_supportingdata5;
		supportingdata6=_supportingdata6;
		vmscontroller=vmsController;
		// The event time is parsed from the server time, or is the current UTC time if that fails;
		// status starts at 0, unlike the placeholder's 1.
		eventdatetime= DateTime.GetUTCDate(_serverTime,DateTime.GetActualUTCDate());
		serverTime= _serverTime;
		status=0;
		translatedMessage=_translatedMessage;
	}
	public static Alarm getAlarmWithSeverity(EnumSeverity severity) {
		Alarm result = new Alarm();
		result.severity=severity;
		result.confirmed=false;
		result.status=0;
		return result;
	}
	public String getDeviceText() {
		return this.device==null || this.device.length()==0 ? vmscontroller : this.device;
	}
	private boolean createFromSerialData(String serialData){
		try {
			// Fields are read in the order toString writes them, and fewer than 17 parts throws,
			// which returns false. split drops trailing empty strings, so an empty
			// translatedMessage also makes data[16] throw. An unknown severity name leaves
			// severity null.
			String[] data=serialData.split(sep);
			id=Parse.Integer(data[ 0],-1);
			minor= Parse.Integer(data[ 1],-1);
			major=Parse.Integer(data[ 2],-1);
			severity=   Parse.enumElement(EnumSeverity.class,data[ 3],null);
			device=data[ 4];
			animal=data[ 5];
			supportingdata1=data[ 6];
			supportingdata2=data[ 7];
			supportingdata3=data[ 8];
			supportingdata4=data[ 9];
			supportingdata5=data[10];
			supportingdata6=data[11];
			vmscontroller=data[12];
			eventdatetime= DateTime.GetUTCDate(data[13],DateTime.GetActualUTCDate());
			serverTime= data[14];
			status=Parse.Integer(data[15], -1);
			translatedMessage=data[16];
			// isOk depends only on these three numbers; the other fields may still be null.
			return  id!=-1 && minor!=-1 && major!=-1;

		} catch (Exception e) {
			// eat-it
		}
		return false;
	}
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder(256);

		sb.append(id).append(sep);
		sb.append(minor).append(sep);
		sb.append(major).append(sep);		
		sb.append(severity).append(sep);
		sb.append(device).append(sep);
		sb.append(animal).append(sep);
		sb.append(supportingdata1).append(sep);
		sb.append(supportingdata2).append(sep);
		sb.append(supportingdata3).append(sep);
		sb.append(supportingdata4).append(sep);
		sb.append(supportingdata5).append(sep);
		sb.append(supportingdata6).append(sep);
		sb.append(vmscontroller).append(sep);
		sb.append(DateTime.GetUTCDate(eventdatetime)).append(sep);
		sb.append(serverTime).append(sep);
		sb.append(status).append(sep);	
		sb.append(translatedMessage).append(sep);
		return sb.toString();
	}

	/**
	 * Alarms count as the same when their device strings match ignoring case, whatever their ids.
	 */
	public boolean isSame(Alarm other){
		if(other==null) return false;
		return other.device.equalsIgnoreCase(device);
	}
	@Override
	public int compareTo(Alarm another) {		
		return Integer.compare(another.id, this.id);
	}
	public enum EnumSeverity{
		/**
		 * The numeric-severity fallback uses this order as the index, so reordering or inserting
		 * values changes how numbers map.
		 */
		RecoveryReport, //=0, 
		InfoMessage, //=1, 
		FailureReport, //=2, 
		ErrorReport, //=3, 
		UserNotification, //=4,
		FatalError, //=5,
		UnsafeError
	};
}
