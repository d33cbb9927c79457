package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ParticleSystem {
    public Vector particles = null;

    public ParticleSystem() {
        this.particles = new Vector();
    }

    public int count() {
        return particles.size();
    }

    public Sprite spawn(int id, int sequence) {
        Sprite spt = Sprite.loadDefault(id, 0);

        // Null if Sprite.create fails; the caller must check.
        if (particles != null && spt != null) {
            spt.setSequence(sequence, 0);
            spt.setFlag(1, true);
            particles.addElement(spt);
        }
        return spt;
    }

    public void updateAndDraw(Graphics g, int xScreenOffset, int positionY, boolean background) {
    	Sprite spt = null;
        if (particles != null) {
            for (int i = 0; i < particles.size(); i++) {
                spt = (Sprite) particles.elementAt(i);
                spt.paint(xScreenOffset, positionY, g);
                // Removing while iterating makes the next particle slide into slot i, so i steps
                // back to take it this frame; the removed one still advances.
                if (!spt.isPlaying()) {
                    particles.removeElement(spt);
                    i--;
                }
                spt.update(100);
            }
        }
    }
}
