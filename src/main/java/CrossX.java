import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class CrossX extends JFrame implements ActionListener, Runnable 
{
  //User Interface Components
  private JTextArea console = new JTextArea(20,40);
  String inputFile;
  String outputFile;
  JButton select;  
  JScrollPane scrollingArea;
  JPanel content;
  
  public static void main(String[] args){
    // Built and shown on the event thread, where logMsg changes the console.
    SwingUtilities.invokeLater(() -> {
      JFrame window = new CrossX();
      window.setVisible(true);
    });
  }
  
  public CrossX(){
    console.setEditable(false);
    console.setLineWrap(true);
    scrollingArea = new JScrollPane(console);
    select = new JButton("Convert File");
    select.addActionListener(this);
    content = new JPanel();
    content.setLayout(new BorderLayout());
    content.add(scrollingArea, BorderLayout.CENTER);
    content.add(select, BorderLayout.SOUTH);
    setContentPane(content);
    setTitle("CrossX");
    setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    pack();
    logMsg("Console-Not Active");
 }
 
  private void logMsg(String s){
    // The conversion thread logs too, so the console is changed on the event thread.
    SwingUtilities.invokeLater(() -> {
      console.append(s + '\n');
      // Move the caret to the end so the newest line stays in view.
      console.setCaretPosition(console.getDocument().getLength());
    });
    System.out.println(s);
  }
  
  public void actionPerformed(ActionEvent e){
    // show file chooser to select input
    logMsg("EVENT: " + e);

    // select inputFile
    JFileChooser chooser = new JFileChooser();
    if(chooser.showOpenDialog(CrossX.this) == JFileChooser.APPROVE_OPTION){
      // set input to selected video file
      inputFile = chooser.getSelectedFile().getAbsolutePath();
      //set output to the input path with .mp4 appended
      outputFile = inputFile + ".mp4";
      // For example, C:\v\clip.avi becomes C:\v\clip.avi.mp4.
      logMsg("Input File Is: " + inputFile);
      logMsg("Output File Is: " + outputFile);
      File output = new File(outputFile);
      //If destination file already exists, ask before replacing it
      if(output.exists()){
        if(JOptionPane.showConfirmDialog(this,"Output file already exists. Replace file?","Confirmation",JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION){
          return;
        }
        //Delete Existing Output File:
        output.delete();
      }
      // Disabled before the thread starts so a second click cannot start another thread that
      // replaces inputFile and outputFile; run() re-enables it even if exec throws.
      select.setEnabled(false);
      //Start Conversion Thread
      (new Thread(this)).start();
    }
  }
  
  public void run(){
    try {
      try {
        logMsg("Starting transcode...");
        String curDir=System.getProperty("user.dir");
        logMsg("CURRENT DIR IS: " + curDir);
        // The encoder is looked up under the working directory; flags set 400 kbit/s video, 128
        // kbit/s audio and a 320x240 frame.
        Process p=Runtime.getRuntime().exec(new String[]{curDir+"/FFMPEG/ffmpeg.exe", "-i", inputFile, "-b", "400000", "-ab", "128000", "-s", "320x240", outputFile});
        // ffmpeg writes its progress output to the error stream
        BufferedReader br=new BufferedReader(new InputStreamReader(p.getErrorStream()));
        String line=null;
        // Drain stderr to end of stream before waitFor, so ffmpeg cannot stall on a full pipe; the
        // loop ends once ffmpeg closes the stream.
        while ((line=br.readLine()) != null ) {
          // process lines
          logMsg(line);
        }
        int exitVal=p.waitFor();
        // Release the process's pipes once it has ended.
        br.close();
        p.getInputStream().close();
        p.getOutputStream().close();
        logMsg("Process exitValue: " + exitVal);
        // Only exit code 0 counts as success.
        if (exitVal==0){
          logMsg("Conversion finished successfully.");
        } else {
          logMsg("Conversion error. See above for details.");
        }
      } finally {
        SwingUtilities.invokeLater(() -> select.setEnabled(true));
      }
    } catch(Exception ex) {
      logMsg("ERR: " + ex);
    }
  }
}
