/*
 * Writes spreadsheet records to a file stream, one cell at a time, keeping a row and column
 * cursor. writeNextLabel and writeNextDouble each write a cell at the cursor and then move one
 * column right. writeNewLine returns to column 0 of the next row. Each record field is written as
 * two bytes, low byte first. xlsWriteStart and xlsWriteEnd write the framing records but are not
 * called by the cell methods, so the caller brackets the cells with them before close.
 */
package cz.peltetix.android.T650;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class XLSWriter {

    public XLSWriter(FileOutputStream stream){
        out = stream;
        column = 0;
        line = 0;
    }

    public void writeNextLabel(String value){
        xlsWriteCellLabel(column, line, value);
        column++;
    }

    public void writeNextDouble(double value){
        xlsWriteCellNumber(column, line, value);
        column++;
    }

    public void writeNewLine(){
        column = 0;
        line++;
    }

    public void flush() throws IOException{
        out.flush();
    }

    public void close() throws IOException{
        out.flush();
        out.close();
    }

    /**
     * Unparseable text prints a message and yields 0.0 instead of throwing.
     */
    double naDouble( String value, boolean ignoreNA )
    {	double val = 0.0;
        try{
            val = Double.parseDouble(value);
        } catch ( NumberFormatException e ){
            System.out.printf("Attempted to parse a double, but found: '%s'%n", value);
        }
        return val;
    }

        /**
         * The header holds the type, the record length (8 plus the text length), row, column, zero
         * and text length. For "Hi" at row 1, column 2 it writes 04 02 0A 00 01 00 02 00 00 00 02
         * 00, then 'H' 'i'. Only the low byte of each character is written. IOExceptions are
         * dropped silently.
         */
        void xlsWriteCellLabel(short col, short r, String s) {
            char[] buf = new char[6];
            buf[0] = 0x204;
            buf[1] = 0x0;
            buf[2] = 0x0;
            buf[3] = 0x0;
            buf[4] = 0x0;
            buf[5] = 0x0;

            short len = (short) s.length();
            buf[1] = (char) (8 + len);
            buf[2] = (char) r;
            buf[3] = (char) col;
            buf[5] = (char) len;

            int i;
            try {
                for (i = 0; i < 6; i++) {
                    out.write(buf[i]);
                    out.write(buf[i] >> 8);
                }
                for (i = 0; i < s.length(); i++) {
                    out.write(s.charAt(i));
                }
            }
            catch(IOException e){}
        }

        void xlsWriteCellNumber(short col, short r, double num) {
            char[] buf = new char[5];
            buf[0] = 0x203;
            buf[1] = 0xE;
            buf[2] = 0x0;
            buf[3] = 0x0;
            buf[4] = 0x0;
            buf[2] = (char) r;
            buf[3] = (char) col;

            int i;
            try {
                for (i = 0; i < 5; i++) {
                    out.write(buf[i]);
                    out.write(buf[i] >> 8);
                }

                // Convert double to 8 bytes to write it to file
                byte[] b = new byte[8];
                // ByteBuffer is big-endian, so after putDouble and flip, get copies the 8 bytes
                // high byte first. The reversed loop then writes them low byte first: 1.0 becomes
                // 00 00 00 00 00 00 F0 3F.
                ByteBuffer bb = ByteBuffer.allocate(16);
                bb.putDouble(num);
                bb.flip();
                bb.get(b);

                // Write 8 bytes
                for (i = 7; i >= 0; i--) {
                    out.write(b[i]);
                }
            }
            catch(IOException e){}
        }

    /**
     * Returns false instead of throwing if the stream fails.
     */
    boolean xlsWriteStart() {
        // BIFF2 beginning-of-file record: type 0x809, length 8, version 0, worksheet 0x10
        char[] buf = {0x809, 0x8, 0x0, 0x10, 0x0, 0x0};
        try {
            for(int i = 0; i < 6; i++) {
                out.write(buf[i]);
                out.write(buf[i] >> 8);
            }
        }
        catch(Exception ex){ return false; };
        return true;
    }

    boolean xlsWriteEnd() {
        char[] buf = {0xA, 0x0};
        try{
            for(int i = 0; i < 2; i++) {
                out.write(buf[i]);
                out.write(buf[i] >> 8);
            }
        }
        catch(Exception ex){ return false; };
        return true;
    }

    private FileOutputStream out;
    short column;
    short line;
}
