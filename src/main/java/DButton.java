/*
 * A navigation button with an optional icon and text and a fixed action command, optionally wired
 * to listeners. When text is null it is fixed at 28x24; otherwise its width ranges from 28 to 180
 * pixels. Non-empty text is drawn at 10 points, and the icon loads from the classpath root by file
 * name. Painting turns on antialiasing.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

 class DButton extends javax.swing.JButton{
    
    /**
     * Builds the same button with no listeners attached.
     */
    DButton(String text, String icon,String cmd){
        this(text,icon,cmd,null,null);
    }
    
    DButton(String text, String icon,String cmd,java.awt.event.ActionListener l1,java.awt.event.KeyListener l2){
        if(text!=null && text.length()>0 ){
            setText(text);
            setFont(getFont().deriveFont(10.0f));
        }
        
        if( icon!=null){
            setIcon( new javax.swing.ImageIcon(Main.getInstance().getClass().getResource("/" + icon)));
        }
        
        setMaximumSize(new Dimension(180,24));
        if(text==null){
            setMinimumSize(new Dimension(28,24));
            setMaximumSize(new Dimension(28,24));
            setPreferredSize(new Dimension(28,24));
        }else{
            setMinimumSize(new Dimension(28,24));
            setMaximumSize(new Dimension(180,24));
        }
        
        setAlignmentX(0.5f);
        setActionCommand(cmd);
        
        if(l1!=null){
            addActionListener(l1);
        }
        if(l2!=null){
            addKeyListener(l2);
        }
    }
    
    /**
     * The hint must be set before super.paintComponent so the normal painting uses it.
     */
    public void paintComponent(Graphics g){
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        super.paintComponent(g);
    }    
}
