/*
 * Adapts a MailClient to the Navigator interface: it exposes the client's session, transport
 * profile, preferences and history, and forwards session control to the client's state object. The
 * constructor registers the instance under two Resources2 keys before copying references from the
 * client. reload, pollStatus and checkStatus all start a session with a flag read from transport
 * key 620 (default false). The two status methods also notify the midlet when the start returns 1,
 * so midlet must be assigned before they are called.
 */
package unnamed;

public final class ClientModel implements Navigator
{
  public int retryLimit;
  public MailboxCounts settings;
  public Preferences preferences;
  public History history;
  public ModelStore modelStore;
  public MailClient app;
  public AlertManager connection;
  public AccountSettings session;
  public AppMidlet midlet;

  public ClientModel(MailClient paramMailClient)
  {
    this.retryLimit = 5;
    Resources2.putObject("pushclient.client", this);
    Resources2.putObject("cli.model", this);

    this.app = paramMailClient;

    this.settings = paramMailClient.settings;
    this.connection = paramMailClient.folders;

    session = new AccountSettings();
    this.preferences = new Preferences();
    this.history = new History();

    this.modelStore = new ModelStore("client-model");
    try
    {
      // lookupWorker runs inside the try, so an exception from it is printed and the constructor
      // still completes. In that case connection keeps the folders value assigned earlier.
      paramMailClient.folders.lookupWorker();
      this.connection = paramMailClient.folders;
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      return;
    }
  }

  public final LoginResult getServices()
  {
    return this.app.session;
  }

  public final int handleEvent(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Object paramObject1, Object paramObject2, Object paramObject3)
  {
    return 0;
  }

  public final Object queryValue(int paramInt, Object paramObject)
  {
    return null;
  }

  public final int getVersion()
  {
    // ThemeImages.drawHeader uses this value as an index into PresenceConstants.presenceStates.
    return this.app.state.connectStage;
  }

  public final void reload()
  {
    this.app.state.startSession(0, this.app.transport.getBoolean(620, false), 1);
  }

  public final int pollStatus()
  {
    int i = this.app.state.startSession(0, this.app.transport.getBoolean(620, false), 1);
    if (i == 1)
    {
      this.midlet.handleEvent(1093643, 15, 0, 0, null, null, null);
    }

    return i;
  }

  public final int checkStatus()
  {
    int i = this.app.state.startSession(0, this.app.transport.getBoolean(620, false), 1);
    if (i == 1)
    {
      this.midlet.handleEvent(1093643, 15, 0, 0, null, null, null);
    }

    return i;
  }

  public final void stop()
  {
    this.app.state.requestStop();
  }

  public final ConfigDefaults getProfile()
  {
    return this.app.transport;
  }

  public final Preferences getRecord()
  {
    return this.preferences;
  }

  public final History getHistory()
  {
    return this.history;
  }

  public final void save()
  {
    this.app.state.requestReconnect();
  }
}
