// Stand-in for the acquisition server, a device's program outside this project: java DeviceServer port file.
// It answers MainClientStream from the file, a line a burst, "burst samplingPeriod delay routePieceWithoutShoe
// soundSpeedInPiece soundSpeedInWheel", then a line a shot, "shot specimenIndex x y z t x y z t ..." (no point, no
// path), and streams numbered frames for command 42 until the client ends the stream.

import fr.m2m.remote.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;

public class DeviceServer {

    public static void main(String[] args) throws Exception {
        List<List<String[]>> bursts = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            String[] fields = line.trim().split("\\s+");
            if (fields[0].equals("burst")) bursts.add(new ArrayList<>());
            bursts.get(bursts.size() - 1).add(fields);
        }
        RemoteServerProtocoleProvider.getRemoteServerProvider().listen(Integer.parseInt(args[0]), new IRemoteServerProvider.Handler() {
            @Override
            public ByteBuffer ask(Command cmd) {
                ByteBuffer settings = cmd.getSettings();
                ByteBuffer answer = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
                int id = cmd.getID();
                if (id == 41) answer.putInt(bursts.size());
                if (id >= 43 && id <= 49) {
                    List<String[]> burst = bursts.get(settings.getInt());
                    String[] figures = burst.get(0);
                    if (id == 43) answer.putInt(burst.size() - 1);
                    if (id == 49) answer.putInt(Integer.parseInt(figures[1]));
                    if (id >= 44 && id <= 47) answer.putDouble(Double.parseDouble(figures[id - 42]));
                    if (id == 48) {
                        String[] shot = burst.get(settings.getInt() + 1);
                        if (shot.length > 2) answer.putInt((shot.length - 2) / 4).putInt(Integer.parseInt(shot[1]));
                        for (int i = 2; i < shot.length; ++i) answer.putDouble(Double.parseDouble(shot[i]));
                    }
                }
                answer.flip();
                return answer;
            }

            @Override
            public void stream(Command cmd, IRemoteServerProvider.Sender sender) {
                try {
                    for (int frame = 0; cmd.getID() == 42; ++frame) {
                        sender.send(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, frame));
                        Thread.sleep(10);
                    }
                } catch (LostClientConnectionException | InterruptedException e) {
                    // the client has ended the stream
                }
            }
        });
    }
}
