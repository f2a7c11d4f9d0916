/*
 * getRestName joins an index and the constant's name with an underscore, e.g. id.getRestName(2)
 * gives "2_id".
 */
package com.bralador.ams.notifier.alarm;

public enum AlarmParameters{
	 id,
	 mi,
	 ma,
	 se,
	 de,
	 dt,
	 an,
	 u1,
	 u2,
	 u3,
	 u4,
	 u5,
	 u6,
     vc,
     ev,
     st
     ;
	public String getRestName(int index){
		return index+"_"+this.toString(); 
	}
}
