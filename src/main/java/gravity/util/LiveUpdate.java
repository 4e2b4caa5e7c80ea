/*
 * Polls XML files and prints an indented outline of each one whenever its modification time
 * changes. main checks every path once a second, and update rereads a changed file, resets the
 * buffers and parses it. startElement, characters and endElement, called as elements open and
 * close, collect text and indented lines into outline. The outline is printed only after a parse
 * that throws nothing.
 */
package gravity.util;

import gravity.xml.XMLObserverAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xml.sax.Attributes;

/**
 * Watches an XML file and prints its outline each time the file is updated.
 */
public class LiveUpdate extends XMLObserverAdapter
{

    private String       inputPath;
    private long         lastModified = -1; // no time seen yet, so the first update always parses
    private StringBuffer outline = new StringBuffer();
    private StringBuffer text = new StringBuffer();
    private int          depth;

    //------------------------------------------------------------------

    public LiveUpdate(String inputPath){
        super();
        this.inputPath = inputPath;
    }

    //------------------------------------------------------------------

    /**
     * Parses and prints the file when its modification time differs from the one last seen; a
     * missing or malformed file prints one error line.
     */
    public void update(){
        long modified = new File(inputPath).lastModified();
        // A missing file reports time 0, so after one error line it is not tried again until the
        // file appears.
        if(modified == lastModified){
            return;
        }
        // Recorded before parsing, so a malformed file is not reparsed until it changes again.
        lastModified = modified;
        outline.setLength(0);
        text.setLength(0);
        depth = 0;
        try{
            InputStream input = new FileInputStream(inputPath);
            try{
                parse(input);
            }finally{
                input.close();
            }
            System.out.print(inputPath + System.lineSeparator() + outline);
        }catch(Exception e){
            System.out.println(inputPath + ": " + e.getMessage());
        }
    }

    //------------------------------------------------------------------

    public void startElement(String uri, String localName, String qName, Attributes attributes){
        // Text gathered before a child tag is flushed at the parent's inner depth, ahead of the
        // tag line.
        printText();
        StringBuffer element = new StringBuffer("<").append(qName);
        for(int i = 0; i < attributes.getLength(); i++){
            element.append(' ').append(attributes.getQName(i)).append("=\"").append(attributes.getValue(i)).append('"');
        }
        printLine(element.append('>').toString());
        depth++;
    }

    public void characters(char[] ch, int start, int length){
        text.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName){
        // For <a><b>hi</b></a> the lines are <a>, then two spaces and <b>, then four spaces and
        // hi, since the text is flushed before depth drops.
        printText();
        depth--;
    }

    //------------------------------------------------------------------

    private void printText(){
        // Whitespace-only runs trim to empty and are dropped.
        String value = text.toString().trim();
        text.setLength(0);
        if(value.length() > 0){
            printLine(value);
        }
    }

    private void printLine(String line){
        for(int i = 0; i < depth; i++){
            outline.append("  ");
        }
        outline.append(line).append(System.lineSeparator());
    }

    //------------------------------------------------------------------

    public static void main(String[] paths) throws Exception{
        LiveUpdate[] updates = new LiveUpdate[paths.length];
        for(int i = 0; i < paths.length; i++){
            updates[i] = new LiveUpdate(paths[i]);
        }
        while(true){
            for(int i = 0; i < updates.length; i++){
                updates[i].update();
            }
            // Wakes once per second; the loop never ends, and an interrupt propagates out of main.
            Thread.sleep(1000);
        }
    }
}
