/*
 * Totals flow counts written as files into NFG/FlowTemp. calcFlowCount reads the first line of
 * each regular file as "sent,dropped", adds it to the totals on the one shared instance and
 * deletes the file. The getters expose the totals and resetFlowCount zeroes them. For example, a
 * file holding "120,3" raises the totals by 120 and 3.
 */
package com.adventnet.nfg.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Logger;

public class NFGFlowCount {
	
	private final String nfgFlowDir = System.getProperty("server.home") + 
			File.separator + "NFG" + File.separator + "FlowTemp" ;
	private static NFGFlowCount nfgFlow = new NFGFlowCount();
	public final static Logger LOG = Logger.getLogger(NFGLogger.class.getName());
	public int flowSentCount = 0;
	public int flowDropCount = 0;
	
	public static NFGFlowCount getInstance(){
		return nfgFlow;
	}
	
	public void calcFlowCount(){
			try{
				File nfgFlowFile = new File( nfgFlowDir );
				File[] nfgList = nfgFlowFile.listFiles();
				// listFiles returns null when the directory is missing, so a missing directory
				// leaves the totals unchanged.
				if(nfgList != null){
					int lstcount = nfgList.length;
					if(lstcount > 0){
						for( int count = 0 ; count < lstcount ; count++ ){
							File toRead = nfgList[count];
							if( ! toRead.isDirectory() ){
								readNFGFile( toRead );
								// The file is deleted even if parsing failed, so a malformed
								// file's counts are dropped rather than read again later.
								toRead.delete();
							}
						}
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
	}
	
	private void readNFGFile( File toRead){
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader( toRead ));
			String str;
			if( ( str = in.readLine() ) != null ){
				String[] tokens = str.split(",");
				// With only one token, the sent count is added before the parse of tokens[1]
				// throws, so only the dropped count is skipped.
				flowSentCount += Integer.parseInt(tokens[0]);
				flowDropCount += Integer.parseInt(tokens[1]);
			}
		} catch (Exception ex) {
		ex.printStackTrace();
		LOG.info("exception while closing flow count file ===" 
					+ ex.getMessage());
		}
		finally{
			if( in  != null ){
				try{
					in.close();
				}catch(IOException ex){
					ex.printStackTrace();
					LOG.info("exception while closing flow count file ===" 
								+ ex.getMessage());
				}
			}
		}
	}
	
	public int getFlowSentCount(){
		return flowSentCount;
	}
	
	public int getFlowDropCount(){
		return flowDropCount;
	}
	
	public void resetFlowCount(){
		flowSentCount = 0;
		flowDropCount = 0;
	}
	
}
