package com.bralador.ams.notifier.alarm;

import com.bralador.ams.notifier.R;

public  enum AlarmIcon { 
	 Animal, 
	 Communication,
	 Tank,
	 Temperature,
	 Cleaning,
	 MilkFilter,
	 Vacuum,
	 None, 
	 MilkingStation, 
	 SmartGate;
	
	/**
	 * A major of -1 gives None, shown as the launcher icon. Majors not matched anywhere keep
	 * Animal.
	 */
	public static int getAlarmIcon(Alarm alarm, boolean darkSkin){
		AlarmIcon icon= AlarmIcon.Animal;
		if(alarm.major!=-1){				
			switch (alarm.major) {
			case 1:
				// Minors of major 1 that are not listed fall to Communication.
				switch (alarm.minor) {
				case 15:	//KickOff
				case 115:	// Dual Milker
				case 107:	// Gate Reject
				case 108:	// Gate Reject
				case 110:	// Kickoff error
				case 111:	// Kickoff error
				case 112:	// Kickoff error
				case 123:	// Animal here!
					icon = AlarmIcon.Animal;
					break;					
				case 7:
				case 8:						
				case 119:
					icon = AlarmIcon.Cleaning;
					break;					
				default:
					icon = AlarmIcon.Communication;
					break;
				}
				break;
			case 2:
				icon = AlarmIcon.MilkingStation;
				break;

			case 5:
				icon = AlarmIcon.Cleaning;
				// Minors of major 5 that are not listed stay Cleaning.
				switch (alarm.minor) {

					case 4:					// Cleaner wrong cabinet
					case 5:	
					case 6:
					case 7:					// Cleaner rotor speed not ready						
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:					//Post milking cleaner time out
					case 13:	
					case 101:
					case 102:
					case 104:
					case 105:
					case 106:
					case 107:					//Cleaning media position failed
						icon = AlarmIcon.Tank;
						break;	
					case 14:						
					case 15:					// Post milking reduction factor failure
					case 16:
					case 17:					//Post milking media operation failed
					case 128:		// Vacuum pump off					
						icon = AlarmIcon.MilkFilter;
						break;
					case 108:					// Pre milking media operation failed
					case 109:
					case 110:					//Pre milking media position failed
					case 112:					//PreMilkingCleaningTimedOut
					case 113:
					case 114:
					case 115:					//Pre milking reduction factor failed
					case 122:
					case 126:
					case 127:
					case 131:
					case 132:
					case 207:
						icon = AlarmIcon.MilkingStation;
						break;
					case 117:							
					case 118:			// Daylear AF
					case 119:
						icon = AlarmIcon.Temperature;
						break;
					case 123:	// Animal Here!
					case 124:
					case 125:
					case 129:
					case 130:
						icon = AlarmIcon.Animal;
						break;	
					case 121: //Failed to connect to dcp
						icon = AlarmIcon.Communication;
						break;	
					case 133: //daylear ergoflex cleaner
						icon = AlarmIcon.Cleaning;
						break;	

				default:
					break;
				}
				break;

			case 3:
				icon=AlarmIcon.MilkingStation;
			break;
			case 4:
				switch (alarm.minor) {
				case 112:	// AMS unresponsive
				case 108:	// Gate reject
				case 107:	// Gate failed
				case 103:	// No animal
				case 104:	// Wait for return of far group
				case 113:	// Animal here wrong place
				case 115:	// Animal here & manual
				case 116:	// Animal here wanted gate 2
				case 117:	// AnimalHereNoIdentity
					icon=AlarmIcon.SmartGate;
					break;
				default:
					icon=AlarmIcon.Animal;
					break;
				}
				break;
			case 6:
				icon=AlarmIcon.Communication;
				break;
			case 7:
				icon=AlarmIcon.Cleaning;
				break;
			default:
				// Only majors 9, 12, 13, 14 and 205 are handled here. Any other major stays
				// Animal.
				switch (alarm.major) {
				case 9:	    			//WaitingForCow
					// Bands for major 9: 0–1 Animal, 2–10 Communication, 11–13 Animal, 14
					// Communication, 15 Animal, 16 Communication, 17 and up Animal. Negative
					// minors give Animal.
					if(alarm.minor<2){
						icon=AlarmIcon.Animal; 
					} else if(alarm.minor<11){
							icon=AlarmIcon.Communication; 
					} else if(alarm.minor <14){
							icon=AlarmIcon.Animal; 
					} else if(alarm.minor ==14){
						icon=AlarmIcon.Communication; 
					} else if(alarm.minor ==15){
						icon=AlarmIcon.Animal; 
					} else if(alarm.minor ==16){
						icon=AlarmIcon.Communication; 
					} else {
						icon=AlarmIcon.Animal; 
					}
						break;
				
				case 12:	// Cleaner						
					icon = AlarmIcon.Tank;
						break;					
				case 205:	// Filter
					icon = AlarmIcon.Cleaning;
				    break;	
				case 13:	// Vacuum	
					icon = AlarmIcon.Vacuum;
					break;
				case 14:	// Farm
					icon = AlarmIcon.Cleaning;
					break;
				default:
					break;
				}
				break;
			}
			} else {
				icon=AlarmIcon.None; 
			}
		return getResourceIdForIcon(icon,darkSkin);
    }
    /**
     * darkSkin picks the "_b" drawable. MilkingStation and SmartGate have no case and show the
     * same cow image as Animal.
     */
    private static int getResourceIdForIcon(AlarmIcon icon, boolean darkSkin){
    	switch (icon) {
		case None:
			return R.drawable.ic_launcher;
		case Animal:
			if (darkSkin) return R.drawable.list_cow_b;
			return R.drawable.list_cow_w;
		case Cleaning:
			if (darkSkin) return R.drawable.list_cleaning_b;
			return R.drawable.list_cleaning_w;
		case Communication:
			if (darkSkin) return R.drawable.list_comerror_b;
			return R.drawable.list_comerror_w; 
		case MilkFilter:
			if (darkSkin) return R.drawable.list_filter_b;
			return R.drawable.list_filter_w; 	
		case Tank:
			if (darkSkin) return R.drawable.list_milktank_b;
			return R.drawable.list_milktank_w; 
		case Temperature:
			if (darkSkin) return R.drawable.list_temp_b;
			return R.drawable.list_temp_w;
		case Vacuum:
			if (darkSkin) return R.drawable.list_vakuum2_b;
			return R.drawable.list_vakuum2_w; 
		default:
			if (darkSkin) return R.drawable.list_cow_b;
			return R.drawable.list_cow_w;
		}
    }
}
