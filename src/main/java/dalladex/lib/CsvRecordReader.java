/*
 * Parses a comma-separated location log line by line into a fixed ring of 30 reusable
 * LocationRecord objects, so callers fetch records by running index without allocating a new
 * object per line. The constructor opens the file and skips a given number of leading lines, and
 * readRecord then advances the file by at most one line per call.
 */
package dalladex.lib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

final class CsvRecordReader {
    private int recordIndex;
    private BufferedReader reader;
    /**
     * Slot i % 30 holds record i, and the object is reused for record i + 30, so a returned record
     * is overwritten once 30 more lines are read.
     */
    private LocationRecord[] recordBuffer = LocationRecord.createArray(30);

    CsvRecordReader(String path, int start) throws IOException {
        open(path);
        for (int idx = 0; idx < start; idx++)
            reader.readLine();
    }

    final void open(String path) throws IOException {
        if (reader != null)
            reader.close();
        reader = new BufferedReader(new FileReader(path));
    }

    final void close() throws IOException {
        if (reader != null)
            reader.close();
        reader = null;
    }

    /**
     * Reads a new line only when triggerId has reached recordIndex; e.g. with 35 records read,
     * triggerId 35 parses the next line into slot 5 and returns it, while triggerId 34 reads
     * nothing and returns slot 4. At end of file it returns null.
     */
    final LocationRecord readRecord(int triggerId) throws IOException {
        boolean valid;
        if (triggerId >= recordIndex) {
            String line = reader.readLine();
            if (line != null) {
                LocationRecord record = recordBuffer[recordIndex% recordBuffer.length];
                // Expected columns are type, satellites, time, system time, speed, latitude,
                // longitude; a short line or a bad number throws an unchecked exception before
                // recordIndex is advanced.
                String[] columns = line.split(",");
                record.type = Byte.parseByte(columns[0]);
                record.satellites = Integer.parseInt(columns[1]);
                record.timeMillis = Long.valueOf(columns[2]);
                record.systemTime = Long.valueOf(columns[3]);
                record.speed = Float.valueOf(columns[4]);
                record.latitude = Float.valueOf(columns[5]);
                record.longitude = Float.valueOf(columns[6]);
                recordIndex++;
                valid = true;
            }
            else {
                valid = false;
            }

            if (!valid)
                return null;
        }
        return recordBuffer[triggerId% recordBuffer.length];
    }
}
