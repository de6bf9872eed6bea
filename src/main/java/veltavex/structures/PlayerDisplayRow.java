/*
 * Builds one horizontal Swing row for a player: the coloured player name, two Yes/No labels
 * showing whether the player is in the session and on a hotlap, and five camera buttons. A
 * DriverStatus value drives the labels, and setDriverStatus redraws them only when the status
 * changes. Each button calls requestCameraFocus with its own byte. That method wraps the player id
 * and the byte in an ActionEvent and sends it to the listener given to the constructor, which
 * decides how to handle the request.
 */
package veltavex.structures;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;

import veltavex.VeltaVexGUI;
import veltavex.VeltaVexStart;

import net.sf.jinsim.response.NewPlayerResponse;

public class PlayerDisplayRow extends Box
{
  private static final long serialVersionUID = 9176632848953566649L;
  private NewPlayerResponse player;
  private Box playerNameBox;
  private JLabel inSessionField; // in the session?
  private JLabel onHotlapField;
  private JButton driverViewButton;
  private JButton customViewButton;
  private JButton heliViewButton;
  private JButton tvViewButton;
  private JButton chaseViewButton;
  private final ActionListener listener;
  /**
   * Must not be null: displayDriverStatus calls status.equals, so a null status passed to the
   * constructor throws NullPointerException while the row is being built.
   */
  private DriverStatus status;

  public static enum DriverStatus
  {
    IN_SESSION_ON_HOTLAP, IN_SESSION_NOT_ON_HOTLAP, NOT_IN_SESSION;
  }

  public PlayerDisplayRow(NewPlayerResponse player, ActionListener listener, DriverStatus status)
  {
    super(BoxLayout.X_AXIS);
    this.player = player;
    this.listener = listener;
    this.status = status;
    // Runs from the constructor, so player, listener and status must already be assigned before
    // it.
    setupGUI();
  }

  private void setupGUI()
  {
    inSessionField = new JLabel();
    onHotlapField = new JLabel();

    inSessionField.setHorizontalAlignment(JLabel.CENTER);
    onHotlapField.setHorizontalAlignment(JLabel.CENTER);

    // Runs after both labels are created, because displayDriverStatus writes text and colour to
    // them.
    displayDriverStatus();

    playerNameBox = Helper.getColourfulPlayerNameBox(player.getPlayerName());

    // Each button passes a fixed byte: Chase 0, Heli 1, TV 2, Driver 3, Custom 4. The listener
    // receives the byte unchanged.
    driverViewButton = new JButton("Driver");
    driverViewButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        requestCameraFocus((byte) 3);
      }
    });

    customViewButton = new JButton("Custom");
    customViewButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        requestCameraFocus((byte) 4);
      }
    });

    heliViewButton = new JButton("Heli");
    heliViewButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        requestCameraFocus((byte) 1);
      }
    });

    tvViewButton = new JButton("TV");
    tvViewButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        requestCameraFocus((byte) 2);
      }
    });

    chaseViewButton = new JButton("Chase");
    chaseViewButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        requestCameraFocus((byte) 0);
      }
    });

    Helper.setPrefSizeSizeAndMaxSizeOnComponent(playerNameBox, VeltaVexGUI.NAME_LABEL_WIDTH);
    Helper.setPrefSizeSizeAndMaxSizeOnComponent(inSessionField, VeltaVexGUI.IN_SESSION_LABEL_WIDTH);
    Helper.setPrefSizeSizeAndMaxSizeOnComponent(onHotlapField, VeltaVexGUI.ON_HOTLAP_LABEL_WIDTH);

    // Two-pixel margins on every side, shared by all five buttons, so they get the same reduced
    // padding.
    Insets buttonInsets = new Insets(2, 2, 2, 2);

    tvViewButton.setMargin(buttonInsets);
    driverViewButton.setMargin(buttonInsets);
    customViewButton.setMargin(buttonInsets);
    chaseViewButton.setMargin(buttonInsets);
    heliViewButton.setMargin(buttonInsets);

    this.add(Box.createHorizontalStrut(5));
    this.add(playerNameBox);
    this.add(Box.createHorizontalStrut(5));
    this.add(inSessionField);
    this.add(Box.createHorizontalStrut(5));
    this.add(onHotlapField);
    this.add(Box.createHorizontalStrut(10));
    this.add(tvViewButton);
    this.add(Box.createHorizontalStrut(5));
    this.add(driverViewButton);
    this.add(Box.createHorizontalStrut(5));
    this.add(customViewButton);
    this.add(Box.createHorizontalStrut(5));
    this.add(chaseViewButton);
    this.add(Box.createHorizontalStrut(5));
    this.add(heliViewButton);
    this.add(Box.createHorizontalGlue());
    // Caps the row's maximum height at its minimum height so a vertical BoxLayout parent does not
    // stretch the row taller, while its width can still grow.
    this.setMaximumSize(new Dimension(this.getMaximumSize().width, this.getMinimumSize().height));
  }

  public NewPlayerResponse getPlayer()
  {
    return player;
  }

  private void setPlayerOnHotlap(boolean playerOnHotlap)
  {
    if (playerOnHotlap)
    {
      onHotlapField.setText("Yes");
      onHotlapField.setForeground(QualiTickerPrefs.LFSTEXTGREENCOLOR);
    }
    else
    {
      onHotlapField.setText("No");
      onHotlapField.setForeground(Color.red);
    }
  }

  private void setPlayerInSession(boolean playerInSession)
  {
    if (playerInSession)
    {
      inSessionField.setText("Yes");
      inSessionField.setForeground(QualiTickerPrefs.LFSTEXTGREENCOLOR);
    }
    else
    {
      inSessionField.setText("No");
      inSessionField.setForeground(Color.red);
    }
  }

  public void setDriverStatus(DriverStatus newStatus)
  {
    // An equal status leaves the labels untouched, so repeated calls with the same value do no
    // Swing work.
    if (!status.equals(newStatus))
    {
      this.status = newStatus;

      displayDriverStatus();
    }
  }

  private void displayDriverStatus()
  {
    if (status.equals(DriverStatus.IN_SESSION_NOT_ON_HOTLAP))
    {
      setPlayerInSession(true);
      setPlayerOnHotlap(false);
    }
    else if (status.equals(DriverStatus.IN_SESSION_ON_HOTLAP))
    {
      setPlayerInSession(true);
      setPlayerOnHotlap(true);
    }
    else if (status.equals(DriverStatus.NOT_IN_SESSION))
    {
      setPlayerInSession(false);
      setPlayerOnHotlap(false);
    }
    else
    {
      print("displayDriverStatus - unrecognised driver status: " + status.toString());
    }
  }

  private void fireActionPerformed(ActionEvent e)
  {
    listener.actionPerformed(e);
  }

  private void requestCameraFocus(byte cameraTypeByte)
  {
    // The ActionEvent's id carries the player id and its modifiers field carries the camera byte,
    // with VIEW_PLAYER_COMMAND as the command string. The listener must read getID and
    // getModifiers to get them back.
    fireActionPerformed(new ActionEvent(this, player.getPlayerId(), VeltaVexGUI.VIEW_PLAYER_COMMAND, cameraTypeByte));
  }

  // rows are equal when they show the same player id
  public boolean equals(Object o)
  {
    if (o instanceof PlayerDisplayRow)
    {
      PlayerDisplayRow compRow = (PlayerDisplayRow) o;
      // A row whose player is null is never equal to anything, not even to itself.
      if ((this.getPlayer() != null) && (compRow.getPlayer() != null))
      {
        if (this.getPlayer().getPlayerId() == compRow.getPlayer().getPlayerId())
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      else
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }

  private void print(String msg)
  {
    VeltaVexStart.print(this.getClass().getSimpleName() + " - " + msg);
  }

}
