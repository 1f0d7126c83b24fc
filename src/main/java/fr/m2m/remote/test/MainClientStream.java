/*
 * Command-line test client that finds a client provider through the service loader and connects to
 * the host and port given by system properties. It then queries burst metadata and per-shot paths
 * with numbered commands, printing each reply. After that it runs up to three timed streams of
 * command 42: each is started, left running ten seconds, ended, then followed by a two-second
 * pause. A lost connection while streaming stops the loop, and the client is disconnected at the
 * end.
 */
package fr.m2m.remote.test;

import fr.m2m.remote.Command;
import fr.m2m.remote.IRemoteClient;
import fr.m2m.remote.IRemoteClientProvider;
import fr.m2m.remote.LostServerConnectionException;
import fr.m2m.remote.RemoteClientProtocoleProvider;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MainClientStream {

	/**
	 * The default applies when the property is absent; a non-numeric value makes Integer.parseInt
	 * throw at connect time.
	 */
	public final static String portDst = System.getProperty("portDst", "40400"); 
	public final static String addressDst = System.getProperty("addressDst", "127.0.0.1");
	/**
	 * parseBoolean yields true only for "true" in any case, so any other value selects false.
	 */
	public final static boolean useStreamUDP = Boolean.parseBoolean(System.getProperty("useStreamUDP", "false"));
	
	
	public MainClientStream() {
		
	}

	public static void main(String[] args) {
		System.out.println("Connexion avec le Serveur ...");
		boolean fail = false;
		IRemoteClientProvider rProvider = RemoteClientProtocoleProvider.getRemoteClientProvider();
		// The provider lookup prints an error and returns null when no implementation is found, so
		// main simply exits.
		if (rProvider == null) return;
		IRemoteClient client;

		try {
			client = rProvider.connect(InetAddress.getByName(addressDst), Integer.parseInt(portDst), useStreamUDP);
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
		final Command cmd = new Command(42);
		// Starting at 1 makes the stream loop run for counts 1, 2 and 3.
		int streamCount = 1;
		try {
			// Get nbr rafales
			Command cmdGetNbrBurst = new Command(41);
			ByteBuffer dataNbrBurst = client.ask(cmdGetNbrBurst);
			// The first four bytes of the reply give the burst count; zero or less skips the loop.
			int nbrBurst = dataNbrBurst.getInt();
			System.out.println("Nbr de rafale est : "+nbrBurst);
			for (int j=0; j< nbrBurst; ++j){
				System.out.println("-------------------- Informations Rafale "+j+" --------------------");
				ByteBuffer burstIdx = ByteBuffer.allocate(4);
				burstIdx.order(ByteOrder.LITTLE_ENDIAN);
				burstIdx.putInt(j);
				// Rewind sets the position back to zero so the Command constructor copies all four
				// bytes.
				burstIdx.rewind();
				
				// nbr tirs par rafale
				Command cmdGetNbrShots = new Command(43, burstIdx);
				ByteBuffer dataNbrShots = client.ask(cmdGetNbrShots);
				int nbrshot=dataNbrShots.getInt();
				System.out.println("Nbr de tir de la rafale :"+nbrshot);
				
				// The previous Command consumed the buffer, so it is rewound before each reuse.
				burstIdx.rewind();
				// GetSamplingPeriod
				Command cmdGetSamplingPeriod = new Command(49, burstIdx);
				ByteBuffer dataSamplingPeriod = client.ask(cmdGetSamplingPeriod);
				// Read as a four-byte int, then widened to long.
				long samplingPeriod = dataSamplingPeriod.getInt();
				System.out.println("La période d'echantillonage est : "+samplingPeriod+ " us");
				
				burstIdx.rewind();
				// GetDelay
				Command cmdGetDelay = new Command(44, burstIdx);
				ByteBuffer dataDelay = client.ask(cmdGetDelay);
				System.out.println("Le Delai est : "+dataDelay.getDouble()+ " us");
				

				burstIdx.rewind();
				// GetRoutePieceWithoutShoe
				Command cmdGetRoutePieceWithoutShoe = new Command(45, burstIdx);
				ByteBuffer dataRoutePiece = client.ask(cmdGetRoutePieceWithoutShoe);
				System.out.println("Le parcours UT : "+dataRoutePiece.getDouble() + " us");
				
				burstIdx.rewind();
				// GetSoundSpeedInPiece
				Command cmdGetSoundSpeedInPiece = new Command(46, burstIdx);
				ByteBuffer dataSoundSpeedInPiece = client.ask(cmdGetSoundSpeedInPiece);
				System.out.println("Vitesse dans la piece :"+dataSoundSpeedInPiece.getDouble() + " m/s");

				burstIdx.rewind();
				// GetSoundSpeedInWheel
				Command cmdGetSoundSpeedInWheel = new Command(47, burstIdx);
				ByteBuffer dataSoundSpeedInWheel = client.ask(cmdGetSoundSpeedInWheel);
				System.out.println("Vitesse dans le sabot :"+dataSoundSpeedInWheel.getDouble() + " m/s");

				burstIdx.rewind();
				for (int i=0; i<nbrshot; ++i){
					// Holds the burst index then the shot index, each as a little-endian int; for
					// burst 1 and shot 2 the bytes are 01 00 00 00 02 00 00 00.
					ByteBuffer buff = ByteBuffer.allocate(8);
					buff.order(ByteOrder.LITTLE_ENDIAN);
					buff.putInt(j);
					buff.putInt(i);
					buff.rewind();
					System.out.println("-------------------Tir index "+(i+1)+"-------------------");
					// nbr de point
					Command cmdGetPathNbr = new Command(48, buff);
					ByteBuffer dataPath = client.ask(cmdGetPathNbr);
					// A zero-capacity reply means no path. Otherwise it holds a point count, a
					// specimen index, then four doubles per point, i.e. 8 + 32·n bytes.
					if (dataPath.capacity() > 0){
						int nbr = dataPath.getInt();
						System.out.println("nbr de points :"+nbr);
						System.out.println("specimen index :"+dataPath.getInt());
						for (int k= 0; k < nbr; k++){
							System.out.println(
									"------ Point " +
									(k + 1) +
									"------");
							System.out.println("x :"+dataPath.getDouble());
							System.out.println("y :"+dataPath.getDouble());
							System.out.println("z :"+dataPath.getDouble());
							System.out.println("t :"+dataPath.getDouble());
						}
					} else {
						System.out.println("Pas de trajet...");
					}
				}
			}

		} catch (LostServerConnectionException e1) {
			throw new RuntimeException(e1);
		}
		
		
		// Runs until three streams complete or a connection loss sets fail.
		while (streamCount < 4 && !fail) {
			// lance le stream de data
			System.out.println("--------------------------------------- STREAM "
					+ streamCount
					+ " ---------------------------------------");
			try {
				// Because cpt resets to 0 once it exceeds 20, a dot is printed on the 21st, 42nd,
				// and so on, frame.
				client.startStream(cmd, new IRemoteClient.Receiver() {
					private int cpt = 0;
					{
						System.out.println(". == 20 frames");
					}

					@Override
					public void receive(ByteBuffer data) {
						// Only the byte order is set; the frame contents are not read.
						data.order(ByteOrder.nativeOrder());
						++cpt;
						if (cpt > 20) {
							cpt = 0;
							System.out.print(".");
						}
					}
				});
			} catch (LostServerConnectionException e) {
				System.out.println(e.getMessage());
				// This ends the loop after the current pass, but the sleep and endStream below
				// still run once.
				fail = true;
			}
			

			try {
				Thread.sleep(10000);
				client.endStream(cmd);
				Thread.sleep(2000);
				// The count advances only when endStream succeeds.
				++streamCount;
			} catch (LostServerConnectionException e) {
				System.out.println(e.getMessage());
				fail = true;				
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}

		}
		// Reached after three streams or a failure; an exception from the metadata queries skips
		// it.
		client.disconnect();
	}
}
