/*
 * Keeps the player's settings and progress in static fields and stores them as one record in an
 * RMS record store. The constructor sets defaults, then openOrCreate either writes those defaults
 * as the first record of an empty store or reads the saved record over them. createRecord, save
 * and load share one field order: a difficulty byte, 5 level ints, 5 more ints, a continue byte,
 * 15 initials bytes, 3 best-initial bytes and a sound byte, 61 bytes in all. A new field must go
 * in the same place in all three. Every store operation discards its exceptions.
 */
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
	public static int bestStars;
	public static int unlockFlags;
	public static int achievementFlags;
	public static int stars;
	public static int gems;
	public static byte canContinue;
	public static byte[][] initials;
	public static byte[] bestInitials;
	public static byte soundOn;
	/**
	 * Counts successful opens and closes so closeAll can issue the closes still outstanding.
	 */
	private static int openCount;
	private static int closeCount;
	
	public SaveData(){
		resetDefaults();
		openCount = 0;
		closeCount = 0;
		openOrCreate();
		
	}
	
	private void resetDefaults(){
		// The fifteen letters are copied three per slot, so slot 0 gets AAA and slot 4 gets EEE.
		byte[] defaultInitials = new byte[]{'A','A','A','B','B','B','C','C','C','D','D','D','E','E','E'};
		
		difficulty = 0;
		levelScores = new int[]{100,100,100,100,100};
		bestStars = 1000;
		unlockFlags = 0x0;
		// Bit 0x01 is set by default in both flag words.
		unlockFlags |= 0x01;
		achievementFlags = 0x0;
		achievementFlags |= 0x01;
		stars = 0;
		gems = 0;
		canContinue = 0;
		initials = new byte[5][3];
		initials[0][0] = defaultInitials[0];
		initials[0][1] = defaultInitials[1];
		initials[0][2] = defaultInitials[2];
		initials[1][0] = defaultInitials[3];
		initials[1][1] = defaultInitials[4];
		initials[1][2] = defaultInitials[5];
		initials[2][0] = defaultInitials[6];
		initials[2][1] = defaultInitials[7];
		initials[2][2] = defaultInitials[8];
		initials[3][0] = defaultInitials[9];
		initials[3][1] = defaultInitials[10];
		initials[3][2] = defaultInitials[11];
		initials[4][0] = defaultInitials[12];
		initials[4][1] = defaultInitials[13];
		initials[4][2] = defaultInitials[14];
		bestInitials = new byte[3];
		bestInitials[0] = 'B';
		bestInitials[1] = 'T';
		bestInitials[2] = 'I';
		soundOn = 1;
		
	}
	
	
	private void openOrCreate(){
		boolean didCreate = false;
		try{
			// Passing true creates the store if it is absent, and zero records marks a fresh
			// store. If opening fails, didCreate stays false and load runs instead, keeping the
			// defaults if it also fails.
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
			// Passing false means the store must already exist; on failure the previous store
			// reference is kept.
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
	public final void readDifficulty(){
		openStore();
		try{
			// Reads only the leading difficulty byte of record 1 and leaves every other field
			// unchanged.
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
			
			// Loop counts come from the array lengths set in resetDefaults, which match what save
			// writes.
			for(int i=0; i<levelScores.length; i++){
				levelScores[i] = din.readInt();
			}
			
			bestStars = din.readInt();
			unlockFlags = din.readInt();
			achievementFlags = din.readInt();
			stars = din.readInt();
			gems = din.readInt();
			canContinue = din.readByte();
			
			for(int i=0; i<initials.length; i++){
				initials[i][0] = din.readByte();
				initials[i][1] = din.readByte();
				initials[i][2] = din.readByte();
			}
			
			bestInitials[0] = din.readByte();
			bestInitials[1] = din.readByte();
			bestInitials[2] = din.readByte();
			soundOn = din.readByte();
			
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
			out.writeInt(bestStars);
			out.writeInt(unlockFlags);
			out.writeInt(achievementFlags);
			out.writeInt(stars);
			out.writeInt(gems);
			out.writeByte(canContinue);
			for(int i=0; i<initials.length; i++){
				out.writeByte(initials[i][0]);
				out.writeByte(initials[i][1]);
				out.writeByte(initials[i][2]);
			}
			out.writeByte(bestInitials[0]);
			out.writeByte(bestInitials[1]);
			out.writeByte(bestInitials[2]);
			out.writeByte(soundOn);
			out.close();
			
			byte[] bb = t.toByteArray();
			// addRecord appends the new record; save later overwrites it through record ID 1.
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
			out.writeInt(bestStars);
			out.writeInt(unlockFlags);
			out.writeInt(achievementFlags);
			out.writeInt(stars);
			out.writeInt(gems);
			out.writeByte(canContinue);
			for(int i=0; i<initials.length; i++){
				out.writeByte(initials[i][0]);
				out.writeByte(initials[i][1]);
				out.writeByte(initials[i][2]);
			}
			out.writeByte(bestInitials[0]);
			out.writeByte(bestInitials[1]);
			out.writeByte(bestInitials[2]);
			out.writeByte(soundOn);
			out.close();
			
			byte[] bb = t.toByteArray();
			// setRecord replaces record 1 in place, so the record must already exist.
			store.setRecord(1, bb, 0, bb.length);
			
		}catch(Exception e){}
		
		closeStore();
	}
	
	public final void closeAll(){
		// Keeps closing until the close count catches up with the open count, because the store
		// stays open until each open has a matching close.
		while(openCount > closeCount){
			closeStore();
		}
	}

}
