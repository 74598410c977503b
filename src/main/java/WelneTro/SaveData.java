package WelneTro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveData{
	private static RecordStore store;
	
	public static byte difficulty;
	public static int[] levelScores;
	public static int coins;
	public static int unlockFlags;
	public static int achievementFlags;
	public static int stars;
	public static int gems;
	public static byte lives;
	public static byte[][] initials;
	public static byte[] tag;
	public static byte saveVersion;
	private static int openCount;
	private static int closeCount;
	
	public SaveData(){
		resetDefaults();
		openCount = 0;
		closeCount = 0;
		openOrCreate();
		
	}
	
	private void resetDefaults(){
		byte[] allI = new byte[]{'A','A','A','B','B','B','C','C','C','D','D','D','E','E','E'};
		
		difficulty = 0;
		levelScores = new int[]{100,100,100,100,100};
		coins = 1000;
		unlockFlags = 0x0;
		unlockFlags |= 0x01;
		achievementFlags = 0x0;
		achievementFlags |= 0x01;
		stars = 0;
		gems = 0;
		lives = 0;
		initials = new byte[5][3];
		initials[0][0] = allI[0];
		initials[0][1] = allI[0+1];
		initials[0][2] = allI[0+2];
		initials[1][0] = allI[3];
		initials[1][1] = allI[3+1];
		initials[1][2] = allI[3+2];
		initials[2][0] = allI[6];
		initials[2][1] = allI[6+1];
		initials[2][2] = allI[6+2];
		initials[3][0] = allI[9];
		initials[3][1] = allI[9+1];
		initials[3][2] = allI[9+2];
		initials[4][0] = allI[12];
		initials[4][1] = allI[12+1];
		initials[4][2] = allI[12+2];
		tag = new byte[3];
		tag[0] = 'B';
		tag[1] = 'T';
		tag[2] = 'I';
		saveVersion = 1;
		
	}
	
	
	private void openOrCreate(){
		boolean didCreate = false;
		try{
			store = RecordStore.openRecordStore("_clubrps022", true);
			openCount++;
			didCreate = store.getNumRecords() == 0;
			closeStore();
		}catch(Exception e){}
		
		if(didCreate){
			createRecord();
		}else load();
		
	}
	
	
	private void openStore(){
		try{
			store = RecordStore.openRecordStore("_clubrps022", false);
			openCount++;
		}catch(Exception e){}
		
	}
	
	
	private void closeStore(){
		try{
			store.closeRecordStore();
			closeCount++;
		}catch(Exception e){}
	}
	
	public final void reset(){
		//reinitialize everything to default
		resetDefaults();
		save();
	}
	
	// reads only the first stored byte (difficulty)
	public final void readVersion(){
		openStore();
		try{
			byte[] bb = store.getRecord(1);
			ByteArrayInputStream tt = new ByteArrayInputStream(bb);
			DataInputStream din = new DataInputStream(tt);
			difficulty = din.readByte();
			din.close();
			
		}catch(Exception e){}
		closeStore();
	}
	
	private void load(){
		openStore();
		try{
			byte[] bb = store.getRecord(1);
			ByteArrayInputStream tt = new ByteArrayInputStream(bb);
			DataInputStream din = new DataInputStream(tt);
			difficulty = din.readByte();
			
			for(int i=0; i<levelScores.length; i++){
				levelScores[i] = din.readInt();
			}
			
			coins = din.readInt();
			unlockFlags = din.readInt();
			achievementFlags = din.readInt();
			stars = din.readInt();
			gems = din.readInt();
			lives = din.readByte();
			
			for(int i=0; i<initials.length; i++){
				initials[i][0] = din.readByte();
				initials[i][1] = din.readByte();
				initials[i][2] = din.readByte();
			}
			
			tag[0] = din.readByte();
			tag[1] = din.readByte();
			tag[2] = din.readByte();
			saveVersion = din.readByte();
			
			din.close();	
		}catch(Exception e){}
		
		closeStore();
		
	}
	
	private void createRecord(){
		openStore();
		
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(t);
		try{
			out.writeByte(difficulty);
			for(int i=0; i<levelScores.length; i++){
				out.writeInt(levelScores[i]);
			}
			out.writeInt(coins);
			out.writeInt(unlockFlags);
			out.writeInt(achievementFlags);
			out.writeInt(stars);
			out.writeInt(gems);
			out.writeByte(lives);
			for(int i=0; i<initials.length; i++){
				out.writeByte(initials[i][0]);
				out.writeByte(initials[i][1]);
				out.writeByte(initials[i][2]);
			}
			out.writeByte(tag[0]);
			out.writeByte(tag[1]);
			out.writeByte(tag[2]);
			out.writeByte(saveVersion);
			out.close();
			
			byte[] bb = t.toByteArray();
			store.addRecord(bb, 0, bb.length);
			
		}catch(Exception e){}
		
		closeStore();
		
	}
	
	public final void save(){
		openStore();
		
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(t);
		try{
			out.writeByte(difficulty);
			for(int i=0; i<levelScores.length; i++){
				out.writeInt(levelScores[i]);
			}
			out.writeInt(coins);
			out.writeInt(unlockFlags);
			out.writeInt(achievementFlags);
			out.writeInt(stars);
			out.writeInt(gems);
			out.writeByte(lives);
			for(int i=0; i<initials.length; i++){
				out.writeByte(initials[i][0]);
				out.writeByte(initials[i][1]);
				out.writeByte(initials[i][2]);
			}
			out.writeByte(tag[0]);
			out.writeByte(tag[1]);
			out.writeByte(tag[2]);
			out.writeByte(saveVersion);
			out.close();
			
			byte[] bb = t.toByteArray();
			store.setRecord(1, bb, 0, bb.length);
			
		}catch(Exception e){}
		
		closeStore();
	}
	
	public final void closeAll(){
		while(openCount > closeCount){
			closeStore();
		}
	}

}
