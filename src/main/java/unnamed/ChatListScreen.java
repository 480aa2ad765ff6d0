/*
 * Keeps stored chat conversations and pending group invitations in MIDP record stores, and shows
 * them as a list screen the user can act on. Each store's name is a five-character prefix
 * ("CHAT.", "INVI." or "GRPS.") followed by the escaped id, cut to 32 characters; static helpers
 * write, read, trim and delete these stores. The static `activeChats` set marks chats that got a
 * stored message and is cleared when that chat's messages are loaded. The static `current` and
 * `isShowing` fields let incoming messages (handleIncoming, deliverMessage) decide whether to
 * interrupt this screen. A row's context menu goes through InputScreen and comes back to onInput;
 * accepting an invitation sends a join request whose answer arrives in onServerReply.
 */
package unnamed;

import com.nokia.mid.appl.wvim3.IMClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ChatListScreen extends BaseScreen
{
  /**
   * The List returned by AppUtil.createList; it is the same object as `screen` and is rebuilt by
   * each loadStores call.
   */
  private List chatList;
  /**
   * Id that the form commands and onServerReply act on; set by showInvitePrompt and
   * showMessageForm before their forms can fire a command.
   */
  private String selectedName;
  private Command createCommand;
  private Command openCommand;
  private Command inviteCommand;
  private Command leaveCommand;
  private Command selectCommand;
  /**
   * Compared with the choice index passed to onInput: 0 falls through to openSelected, 1 removes
   * the stored chat, 2 and 3 start NickActionScreen actions.
   */
  private int optionCancel = 0;
  private int optionOpen = 1;
  private int optionDelete = 2;
  private int optionRename = 3;
  /**
   * Parallel to chatList rows: the index that List.append returns holds the decoded store name.
   * The array is sized to every record store, so slots past the last row stay null.
   */
  private String[] storeNames;
  /**
   * Normalized ids of chats marked by setOpen; shared by all instances and read by loadStores to
   * pick each row's icon.
   */
  private static Vector activeChats = new Vector(2, 1);
  /**
   * True while a built list is on screen; incoming invitations and messages use it to decide
   * whether to replace the display.
   */
  private static boolean isShowing = false;
  /**
   * Instance that static deliveries route forms to; cleared by the back command.
   */
  private static ChatListScreen current;

  public ChatListScreen(IMClient paramIMClient, ScreenCallback paramScreenCallback)
  {
    super(paramIMClient, paramScreenCallback);
    // Command types are the MIDP constants 2 BACK, 4 OK and 7 EXIT, all at priority 2.
    this.backCommand = new Command(Strings.get(92), 2, 2);
    this.createCommand = new Command(Strings.get(94), 7, 2);
    this.openCommand = new Command(Strings.get(100), 4, 2);
    this.inviteCommand = new Command(Strings.get(90), 4, 2);
    this.leaveCommand = new Command(Strings.get(101), 7, 2);
    this.selectCommand = List.SELECT_COMMAND;
    // Set here and not only in buildScreen, so deliverMessage can reach an instance that is not
    // yet shown.
    current = this;
  }

  /**
   * Each decoded store name gives its row: for example "CHAT.alice%2fgrp" decodes to
   * "CHAT.alice/grp", and substring(5) passes "alice/grp" to resolveKey. CHAT rows use icon 1 when
   * marked open and icon 2 otherwise, INVI rows use icon 3, and other prefixes are skipped.
   */
  private void loadStores()
  {
    this.screen = AppUtil.createList(AppUtil.getText(33), null, this.backCommand, this);
    this.chatList = ((List)this.screen);
    String[] arrayOfString = RecordStore.listRecordStores();
    // With no stores, the empty list is shown and storeNames stays unset.
    if (arrayOfString == null)
      return;

    this.storeNames = new String[arrayOfString.length];
    for (int i = 0; arrayOfString.length > i; i++)
    {
      String str1 = arrayOfString[i];
      str1 = escapeName(str1, false);
      String str2 = ContactListScreen.resolveKey(str1.substring(5));
      String str3 = ContactListScreen.getLabel(str2);
      if (str1.startsWith("CHAT."))
      {
        int j = 1;
        if (isOpen(str2))
          this.storeNames[this.chatList.append(str3, AppUtil.getIcon((short) 1))] = str1;
        else
          this.storeNames[this.chatList.append(str3, AppUtil.getIcon((short) 2))] = str1;
      }
      else if (str1.startsWith("INVI."))
      {
        int k = 1;
        this.storeNames[this.chatList.append(str3, AppUtil.getIcon((short) 3))] = str1;
      }
    }
    return;
  }

  public void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    // selectedIndex is captured before any branch so each branch sees the row highlighted when the
    // command fired.
    this.helper.onUserAction();
    if (this.chatList != null)
      this.selectedIndex = this.chatList.getSelectedIndex();

    // Clearing `current` and `isShowing` stops later deliveries from targeting this screen.
    if (paramCommand == this.backCommand)
    {
      isShowing = false;
      current = null;
      this.parent.restoreDisplay();
    }
    // createCommand sits on the invitation prompt form, so it dismisses that form and shows this
    // screen again.
    if (paramCommand == this.createCommand)
      restoreDisplay();

    // leaveCommand sits on the message form and declines: the stored second field is read before
    // clearInvisible drops it, the GRPS store is deleted, and an invite response with accept false
    // and the default reply is sent. The alert then returns to this screen.
    if (paramCommand == this.leaveCommand)
    {
      String leaveInvisible = ContactScreen.getInvisibleSecond(this.selectedName);
      ContactScreen.clearInvisible(this.selectedName);
      deleteStore(this.selectedName, "GRPS.");
      IMClient.session.send(AppUtil.buildInviteResponse(this.selectedName, leaveInvisible, AppUtil.defaultInviteReply, false), null, 0, false);
      this.display.setCurrent(AppUtil.createAlert(Strings.get(8), AlertType.CONFIRMATION), getDisplayable());
    }
    // inviteCommand sits on the message form and accepts: it prompts for a nickname, prefilled
    // with the default one. A non-empty answer is handled by onInput's first branch.
    if (paramCommand == this.inviteCommand)
    {
      isShowing = false;
      String groupCreateWarning = AppUtil.getDefaultNick();
      InputScreen localInputScreen1 = new InputScreen(this.client, this);
      localInputScreen1.showTextPrompt(AppUtil.getText(31), groupCreateWarning, Strings.format(97, null), 4, 20, false, null, 0, false, true);
      localInputScreen1.restoreDisplay();
    }
    // openCommand sits on the invitation prompt form and opens the chat for selectedName.
    if (paramCommand == this.openCommand)
    {
      ChatScreen localChatScreen = new ChatScreen(this.client, this, this.selectedName, ContactListScreen.getLabel(this.selectedName));
      isShowing = false;
      localChatScreen.restoreDisplay();
    }
    // A row selection builds a context menu titled with the row's label; the chosen index comes
    // back through onInput's second branch.
    if (paramCommand == this.selectCommand)
    {
      InputScreen contextInput = new InputScreen(this.client, this);
      InputScreen localInputScreen2 = null;
      String storeKey = ContactListScreen.resolveKey(this.storeNames[this.selectedIndex].substring(5));
      String displayName = ContactListScreen.getLabel(storeKey);
      String[] listItems;
      // Ids containing character 47, '/', get only the first two entries, so indices 2 and 3 never
      // reach onInput for them.
      if (storeKey.indexOf(47) >= 0)
      {
        listItems = new String[] { Strings.get(100), Strings.get(113) };
      }
      else
      {
        listItems = new String[] { Strings.get(100), Strings.get(113), AppUtil.getText(20), AppUtil.getText(19) };
      }
      contextInput.showList(displayName, listItems, 0, false, 1, false, null);
      contextInput.restoreDisplay();
    }
    else if (paramCommand == List.SELECT_COMMAND)
    {
      openSelected();
    }
  }

  /**
   * Invitation rows show the message form with the invitation's stored first field; chat rows open
   * a ChatScreen. isShowing is cleared first so incoming messages do not redraw this list over the
   * chat.
   */
  private void openSelected()
  {
    String str1 = this.storeNames[this.selectedIndex];
    String id = ContactListScreen.resolveKey(str1.substring(5));
    String label = ContactListScreen.getLabel(id);
    if (str1.startsWith("INVI."))
    {
      showMessageForm(id, ContactScreen.getInvisibleFirst(id));
    }
    else
    {
      ChatScreen localChatScreen = new ChatScreen(this.client, this, id, label);
      isShowing = false;
      localChatScreen.restoreDisplay();
    }
  }

  /**
   * Rebuilds the list from the record stores and registers this instance as the shown target.
   */
  protected void buildScreen()
  {
    loadStores();
    isShowing = true;
    current = this;
  }

  /**
   * Does nothing when the payload is empty or the list is not on screen. Clearing isShowing means
   * a second invitation arriving before the user answers does not replace this form.
   */
  public void showInvitePrompt(String contactName, String invitePayload)
  {
    if (AppUtil.isEmpty(invitePayload))
      return;

    if (isShowing)
    {
      Form localForm = AppUtil.createForm(Strings.get(74), "", Strings.format(88, new String[] { invitePayload }), this.createCommand, this);
      localForm.addCommand(this.openCommand);
      this.display.setCurrent(localForm);
      this.selectedName = contactName;
      isShowing = false;
    }
  }

  /**
   * Runs only when IMClient.state is 2 or the list is showing. After it sets state to 15 and
   * clears isShowing, further calls return early until one of those holds again.
   */
  public void showMessageForm(String paramString1, String paramString2)
  {
    if ((IMClient.state != 2) && (!isShowing))
      return;

    Form localForm = AppUtil.createForm(Strings.get(71), paramString1, new StringBuffer().append("\r\n").append(paramString2).toString(), this.leaveCommand, this);
    localForm.addCommand(this.inviteCommand);
    this.display.setCurrent(localForm);
    this.selectedName = paramString1;
    IMClient.state = 15;
    isShowing = false;
  }

  /**
   * Receives results of the prompts started here. Text answers with paramInt2 0 accept an
   * invitation, list choices with paramInt2 1 act on the selected row, and anything else returns
   * to the list.
   */
  public void onInput(String paramString, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    if ((paramBoolean) && (paramInt2 == 0) && (!AppUtil.isEmpty(paramString)))
    {
      // A waiting form stays up until onServerReply answers the join request sent below with this
      // as handler.
      this.display.setCurrent(AppUtil.createForm("", "", Strings.get(105), null, this));
      // Read before clearInvisible removes it, since the invite response needs it.
      String str = ContactScreen.getInvisibleSecond(this.selectedName);
      IMClient.session.send(AppUtil.buildInviteResponse(this.selectedName, str, paramString, true), null, 0, false);
      IMClient.session.send(AppUtil.buildJoinRequest(this.selectedName, paramString), this, 0, true);
      ContactScreen.setGroup(this.selectedName, paramString, true);
      ContactScreen.clearInvisible(this.selectedName);
    }
    else if ((paramBoolean) && (paramInt2 == 1))
    {
      String storeName = this.storeNames[this.selectedIndex];
      String key = ContactListScreen.resolveKey(storeName.substring(5));
      // 1 for group ids containing '/', which need a server request before their local stores are
      // removed.
      int j = key.indexOf(47) >= 0 ? 1 : 0;
      if (paramInt1 == this.optionDelete)
      {
        // Ids still present in the contact list get an error alert instead of the delete action.
        if (ContactListScreen.contains(key))
        {
          this.display.setCurrent(AppUtil.createAlert(AppUtil.getText(22), AlertType.ERROR), getDisplayable());
        }
        else
        {
          isShowing = false;
          new NickActionScreen(this.client, this, (short) 4, key, "").restoreDisplay();
        }
      }
      else if (paramInt1 == this.optionRename)
      {
        NickActionScreen nickInput = new NickActionScreen(this.client, this, (short) 1, key, ContactListScreen.getLabel(key));
        isShowing = false;
        nickInput.restoreDisplay();
      }
      else if (paramInt1 == this.optionOpen)
      {
        // Removing an invitation only deletes its INVI store; no server message is sent.
        if (storeName.startsWith("INVI."))
        {
          deleteStore(key, "INVI.");
          restoreDisplay();
        }
        else
        {
          if (j != 0)
          {
            String message;
            // containsSeparator picks between a leave request and a remove request; either way the
            // GRPS store is deleted afterwards.
            if (ContactScreen.containsSeparator(key))
            {
              message = AppUtil.buildLeaveRequest(key);
              IMClient.session.send(message, null, 0, false);
            }
            else
            {
              message = AppUtil.buildRemoveRequest(key);
              IMClient.session.send(message, null, 0, false);
            }
            deleteStore(key, "GRPS.");
          }
          // Runs for every chat row, group or not, so the CHAT store is always removed before the
          // confirmation.
          removeChat(key);
          this.display.setCurrent(AppUtil.createAlert(Strings.get(3), AlertType.CONFIRMATION), getDisplayable());
        }
      }
      else
        openSelected();

    }
    else
      restoreDisplay();
  }

  /**
   * The invitation fields are stored before the background check, so an invitation that arrives in
   * the background is still kept for openSelected. A null fourth argument is stored as "". With no
   * `current` instance and state 2, a temporary screen is built that uses AppUtil.imClient as both
   * client and callback.
   */
  public static void deliverMessage(String paramString1, String paramString2, String paramString3, String paramString4)
  {
    if (paramString4 == null)
      paramString4 = "";

    ContactScreen.setInvisible(paramString3, paramString2, paramString4);
    if (AppUtil.isInBackground())
      return;

    if (current != null)
    {
      current.showMessageForm(paramString3, paramString4);
    }
    else if (IMClient.state == 2)
    {
      ChatListScreen localChatListScreen = new ChatListScreen(AppUtil.imClient, AppUtil.imClient);
      localChatListScreen.showMessageForm(paramString3, paramString4);
    }
    AppUtil.notifyNewMessage();
  }

  /**
   * Builds the line to show: with a null senderLabel it is ">" or "label:" plus the payload, with
   * "" it is the payload alone, and otherwise it is for example "bob:hi" for sender "bob" and
   * payload "hi". A chat already open for this peer receives the line directly. Otherwise the line
   * is stored and the chat is marked. The return value is false only when that store write fails.
   */
  public static boolean handleIncoming(String peerId, String payload, String senderLabel)
  {
    boolean ok = true;
    Object localObject1 = null;
    String formattedMessage = null;
    Object localObject2 = null;
    String displayText;
    if (senderLabel == null)
    {
      formattedMessage = ContactListScreen.getLabel(peerId);
      String prefix = "";
      if (AppUtil.shortPrefix)
        prefix = ">";
      else
        prefix = new StringBuffer().append(ContactListScreen.getLabel(peerId)).append(":").toString();

      displayText = new StringBuffer().append(prefix).append(payload).toString();
    }
    else if (senderLabel.equals(""))
    {
      displayText = payload;
    }
    else
    {
      formattedMessage = senderLabel;
      displayText = new StringBuffer().append(senderLabel).append(":").append(payload).toString();
    }

    ChatScreen activeChat = IMClient.sendScreen;
    if ((activeChat != null) && (AppUtil.sameId(activeChat.peerId, peerId)))
    {
      activeChat.onReceive(peerId, displayText);
    }
    else
    {
      setOpen(peerId, true);
      ok = appendChat(peerId, displayText);
      if (IMClient.directoryScreen != null)
      {
        IMClient.directoryScreen.updateItem(peerId);
      }
      // In the background only the list is refreshed, if shown, and no notification is raised.
      if (AppUtil.isInBackground())
      {
        if (current != null)
        {
          if (isShowing)
            current.restoreDisplay();
        }
        return ok;
      }

      // The IMClient.active flag opens the chat at once and is consumed, so only one message per
      // setting jumps straight to a chat.
      if (IMClient.active)
      {
        IMClient.active = false;
        ChatScreen screen = new ChatScreen(IMClient.instance, IMClient.instance, peerId, ContactListScreen.getLabel(peerId));
        isShowing = false;
        screen.restoreDisplay();
      }
      else if ((IMClient.state == 2) || (isShowing))
      {
        if (current == null)
          IMClient.showConfirm(peerId, formattedMessage);
        else
          current.showInvitePrompt(peerId, formattedMessage);

      }
    }
    AppUtil.notifyNewMessage();
    return ok;
  }

  /**
   * Trimming runs before the write, so the new message is never part of what gets dropped.
   */
  public static boolean appendChat(String groupId, String message)
  {
    trimOldChats();
    return writeRecord(groupId, message, "CHAT.");
  }

  /**
   * Appends one record per message, written with writeUTF. It returns false for a null or empty
   * id, or when the message is the very same object as the id. Any failure, including text over
   * writeUTF's 65535-byte limit, is swallowed and returns false.
   */
  public static synchronized boolean writeRecord(String paramString1, String paramString2, String paramString3)
  {
    boolean bool = false;
    if ((paramString1 == null) || (paramString1.length() <= 0) || (paramString1 == paramString2))
      return false;

    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore(storeId(paramString3, paramString1), true);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      localDataOutputStream.writeUTF(paramString2);
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      paramString2 = null;
      bool = true;
      localByteArrayOutputStream.close();
      localByteArrayOutputStream = null;
      localDataOutputStream.close();
      localDataOutputStream = null;
    }
    catch (Exception localException)
    {
    }
    finally
    {
      // If the open failed, the store reference is null; the exception from closing it is
      // swallowed here.
      try
      {
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException2)
      {
      }
    }
    return bool;
  }

  /**
   * Deletes every CHAT, GRPS and INVI store and clears all open marks. A store that cannot be
   * deleted, for example one still open, is skipped without stopping the loop.
   */
  public static synchronized void clearAllChats()
  {
    activeChats.removeAllElements();
    String[] arrayOfString = RecordStore.listRecordStores();
    if (arrayOfString == null)
      return;

    for (int i = 0; arrayOfString.length > i; i++)
    {
      String str = arrayOfString[i];
      if ((str.startsWith("CHAT.")) || (str.startsWith("GRPS.")) || (str.startsWith("INVI.")))
        try
        {
          RecordStore.deleteRecordStore(str);
        }
        catch (RecordStoreException localRecordStoreException)
        {
        }
    }
  }

  /**
   * Sums the sizes of the stores whose names start with paramString and checks whether paramInt2
   * more bytes still fit under paramInt1. For example, sizes 1000 and 500 with 200 needed give
   * 1700 <= 2000, so it returns true. Stores that fail to open count as 0, and having no stores
   * returns true.
   */
  public static boolean hasRoom(String paramString, int paramInt1, int paramInt2)
  {
    String[] arrayOfString = RecordStore.listRecordStores();
    if (arrayOfString == null)
      return true;

    int i = 0;
    for (int j = 0; arrayOfString.length > j; j++)
    {
      if (!arrayOfString[j].startsWith(paramString))
        continue;

      RecordStore localRecordStore = null;
      try
      {
        localRecordStore = RecordStore.openRecordStore(arrayOfString[j], false);
        i += localRecordStore.getSize();
      }
      catch (Exception localException)
      {
      }
      finally
      {
        try
        {
          localRecordStore.closeRecordStore();
        }
        catch (Exception localException2)
        {
        }
      }
    }
    return i + paramInt2 <= paramInt1;
  }

  public static void removeChat(String groupId)
  {
    deleteStore(groupId, "CHAT.");
  }

  /**
   * A store that does not exist raises RecordStoreNotFoundException, a RecordStoreException, so it
   * is ignored like any other delete failure.
   */
  public static synchronized void deleteStore(String paramString1, String paramString2)
  {
    if ((paramString1 == null) || (paramString1.length() <= 0))
      return;

    try
    {
      RecordStore.deleteRecordStore(storeId(paramString2, paramString1));
    }
    catch (RecordStoreException localRecordStoreException)
    {
    }
  }

  /**
   * The mark is cleared before reading, so the chat's row shows icon 2 on the next list build.
   */
  public static synchronized String[] loadChatMessages(String groupId)
  {
    setOpen(groupId, false);
    return readRecords(groupId, "CHAT.");
  }

  /**
   * Returns the store's size in bytes as reported by RecordStore, or 0 when the store is missing
   * or cannot be opened.
   */
  public static int getChatSize(String groupId)
  {
    int i = 0;
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore(storeId("CHAT.", groupId), false);
      if (localRecordStore == null)
        return 0;

      i = localRecordStore.getSize();
    }
    catch (Exception localException)
    {
    }
    finally
    {
      try
      {
        if (localRecordStore != null)
          localRecordStore.closeRecordStore();
      }
      catch (RecordStoreException localRecordStoreException1)
      {
      }
    }
    return i;
  }

  // Shrinks the largest chat store when it or all chat stores together grow too big
  public static synchronized void trimOldChats()
  {
    // Tracks the total size of all CHAT stores and the largest one. Trimming starts when a store
    // is over AppUtil.maxChatSize or when the total plus 300 would pass AppUtil.maxTotalChatSize.
    String[] arrayOfString = RecordStore.listRecordStores();
    if (arrayOfString == null)
      return;

    int i = 0;
    String str1 = "";
    int j = 0;
    boolean bool = false;
    for (int k = 0; arrayOfString.length > k; k++)
    {
      if (!arrayOfString[k].startsWith("CHAT."))
        continue;

      RecordStore localRecordStore = null;
      try
      {
        localRecordStore = RecordStore.openRecordStore(arrayOfString[k], false);
        j += localRecordStore.getSize();
        if (localRecordStore.getSize() > i)
        {
          i = localRecordStore.getSize();
          // The decoded name keeps its "CHAT." prefix, so the read, delete and write below pass ""
          // as the prefix and storeId escapes the whole name again.
          str1 = escapeName(arrayOfString[k], false);
          if (localRecordStore.getSize() > AppUtil.maxChatSize)
            bool = true;
        }
      }
      catch (Exception localException)
      {
      }
      finally
      {
        try
        {
          localRecordStore.closeRecordStore();
        }
        catch (Exception localException2)
        {
        }
      }
    }
    if ((bool) || (j + 300 > AppUtil.maxTotalChatSize))
    {
      // The store is read fully, deleted and rebuilt. Entries are walked from the last index down,
      // each costing its UTF-8 length plus 60. Entries reached while the count is still at most
      // 300 are dropped, and the rest are written back in reverse array order. For example, with
      // 100-byte entries the count is 160 after the last entry and 320 after the second-to-last,
      // so both are dropped and the rest are kept.
      String[] arrayOfString1 = readRecords(str1, "");
      deleteStore(str1, "");
      if (arrayOfString1 != null)
      {
        int m = 0;
        for (int n = arrayOfString1.length - 1; n > -1; n--)
        {
          if (m > 300)
            writeRecord(str1, arrayOfString1[n], "");

          try
          {
            m += arrayOfString1[n].getBytes("UTF-8").length + 60;
          }
          catch (UnsupportedEncodingException localUnsupportedEncodingException)
          {
          }
        }
      }
    }
  }

  /**
   * Returns null for an empty id, a missing store or a store with no records. Order follows the
   * RecordEnumeration with no comparator. If decoding fails partway, the array comes back with
   * trailing nulls.
   */
  public static synchronized String[] readRecords(String paramString1, String paramString2)
  {
    if ((paramString1 == null) || (paramString1.length() <= 0))
      return null;

    String[] arrayOfString = null;
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore(storeId(paramString2, paramString1), false);
      if (localRecordStore == null)
        return null;

      RecordEnumeration localRecordEnumeration = localRecordStore.enumerateRecords(null, null, false);
      int i = localRecordEnumeration.numRecords();
      if (i == 0)
        return null;

      arrayOfString = new String[i];
      int m = 0;
      while (localRecordEnumeration.hasNextElement())
      {
        byte[] arrayOfByte = localRecordStore.getRecord(localRecordEnumeration.nextRecordId());
        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
        DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
        arrayOfString[m] = localDataInputStream.readUTF();
        m++;
      }
    }
    catch (Exception localException)
    {
    }
    finally
    {
      try
      {
        if (localRecordStore != null)
          localRecordStore.closeRecordStore();
      }
      catch (RecordStoreException localRecordStoreException1)
      {
      }
    }
    return arrayOfString;
  }

  /**
   * Opening without create fails on a missing store, and that failure is caught, so the result is
   * false.
   */
  public static boolean storeExists(String paramString1, String paramString2)
  {
    boolean bool = false;
    RecordStore localRecordStore = null;
    try
    {
      if ((paramString1 == null) || (paramString1.length() <= 0))
        return false;

      localRecordStore = RecordStore.openRecordStore(storeId(paramString2, paramString1), false);
      if (localRecordStore != null)
        bool = true;

    }
    catch (Exception localException)
    {
    }
    finally
    {
      try
      {
        if (localRecordStore != null)
          localRecordStore.closeRecordStore();
      }
      catch (RecordStoreException localRecordStoreException1)
      {
      }
    }
    return bool;
  }

  /**
   * Handles the answer to the join request sent by onInput. On success, a confirmation alert leads
   * to the new chat screen, each non-empty "JU" entry is recorded with setGroup, and a non-empty
   * "WT" text goes to handleIncoming with an empty sender, so it is stored without a prefix. On
   * failure, an error alert with the status returns to the current list or else to the parent.
   */
  public void onServerReply(boolean success, ProtocolMessage reply, int sourceIndex)
  {
    String statusCode = reply != null ? reply.getStatusText() : null;
    if ((success) && (AppUtil.isSuccess(statusCode)))
    {
      ChatScreen chatScreen = new ChatScreen(this.client, this, this.selectedName, ContactListScreen.getLabel(this.selectedName));
      isShowing = false;
      this.display.setCurrent(AppUtil.createAlert(Strings.format(5, new String[] { ContactListScreen.getLabel(this.selectedName) }), AlertType.CONFIRMATION), chatScreen.getDisplayable());
      String contactName = this.selectedName;
      Object localObject = reply.getValue("JU");
      int i;
      String str3;
      if (localObject != null)
      {
        Vector localVector = (Vector)localObject;
        for (i = localVector.size() - 1; i >= 0; i--)
        {
          str3 = (String)localVector.elementAt(i);
          if (!str3.equals(""))
            ContactScreen.setGroup(contactName, str3, false);
        }
      }
      String str1 = (String)reply.getValue("WT");
      if (str1 != null && !str1.equals(""))
      {
        String str2 = "";
        handleIncoming(contactName, str1, str2);
      }
    }
    else
    {
      ScreenCallback localCallback = current != null ? current : this.parent;
      this.display.setCurrent(AppUtil.createAlert(Strings.format(19, new String[] { statusCode }), AlertType.ERROR), localCallback.getDisplayable());
    }
  }

  // Percent-encodes characters not usable in record store names, or decodes them again
  public static String escapeName(String paramString, boolean paramBoolean)
  {
    String str1 = "";
    for (int i = 0; i < paramString.length(); i++)
    {
      char c = paramString.charAt(i);
      String str2;
      if (paramBoolean)
      {
        switch (c)
        {
        case '\\':
        case '/':
        case ':':
        case '*':
        case '?':
        case '"':
        case '<':
        case '>':
        case '|':
        case '%':
          str1 = new StringBuffer().append(str1).append('%').toString();
          str1 = new StringBuffer().append(str1).append(Integer.toHexString(c)).toString();
          break;
        default:
          str1 = new StringBuffer().append(str1).append(c).toString();
        }
      }
      else if (c == '%')
      {
        if (paramString.length() - i < 3)
          return str1;

        str2 = paramString.substring(i + 1, i + 3);
        c = (char)Integer.parseInt(str2, 16);
        str1 = new StringBuffer().append(str1).append(c).toString();
        i += 2;
      }
      else
      {
        str1 = new StringBuffer().append(str1).append(c).toString();
      }
    }
    return str1;
  }

  // Record store names are limited to 32 characters
  private static String storeId(String paramString1, String paramString2)
  {
    // The prefix is five characters, so only 27 characters of the escaped id survive the cut. Ids
    // that agree on those characters share a store, and a cut through "%2f" leaves a partial
    // escape that escapeName drops when decoding.
    String str = new StringBuffer().append(paramString1).append(escapeName(paramString2, true)).toString();
    if (str.length() > 32)
      str = str.substring(0, 32);

    return str;
  }

  public static boolean isOpen(String paramString)
  {
    // Comparison uses the normalized id, so differently written forms of one id share a mark.
    return activeChats.contains(AppUtil.normalizeId(paramString));
  }

  public static void setOpen(String paramString, boolean paramBoolean)
  {
    // The check before adding keeps each id at most once, and a single removeElement then clears
    // it.
    boolean bool = isOpen(paramString);
    String str = AppUtil.normalizeId(paramString);
    if ((paramBoolean) && (!bool))
      activeChats.addElement(str);
    else if ((!paramBoolean) && (bool))
      activeChats.removeElement(str);
  }
}
