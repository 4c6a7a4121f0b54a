/*
 * Builds, per content category, the list of content entries to show by merging the server's update
 * listing with what the local database already holds. loadAllUpdatesFromServer starts a remote
 * update call, and every outcome ends in checkLocalDatabaseContent, which fills contentMap under
 * keys 0 to 6 and hands it to the listener's onComplete. On unauthorized, server error or no
 * internet, onError is called first and the map is built from local data only.
 */
package net.jalrenex.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.jalrenex.content.update.Content;
import net.jalrenex.content.update.UpdateContent;
import net.jalrenex.db.ContentDao;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.webservice.ServiceProxy;
import net.jalrenex.webservice.WebServiceTask;
import net.jalrenex.webservice.entity.WebEntity;

public class UpdateService
{
    private static final String     TAG = UpdateService.class.getSimpleName();
    
    /**
     * LinkedHashMap keeps keys in insertion order 0 through 6; the map is never cleared, so a
     * second run overwrites the same keys.
     */
    HashMap<Integer, ArrayList<ContentEntity>> contentMap = new LinkedHashMap<Integer, ArrayList<ContentEntity>>();
    
    private final ContentDao        contentDao;
    
    Context                         ctx;
    
    UpdateServiceListener           listener;
    
    public interface UpdateServiceListener
    {
        void onComplete(HashMap<Integer, ArrayList<ContentEntity>> contentMap);
        
        void onError(String msg);
    }
    
    public UpdateService(Context ctx, UpdateServiceListener listener)
    {
        super();
        // The DAO is obtained once from the BibleService singleton.
        this.contentDao = BibleService.getInstance(ctx).getContentDao();
        this.ctx = ctx;
        this.listener = listener;
    }
    
    private void loadContentFromInternet()
    {
        // return from server
        ServiceProxy.createWebServiceTask(ctx, new WebServiceTask.RemoteCallListener()
        {
            @Override
            public void onUnauthorized(String result)
            {
                // Each error path reports first and then still completes with local-only lists, so
                // listeners get onError followed by onComplete.
                listener.onError("Unauthorized");
                checkLocalDatabaseContent(null);
            }
            
            @Override
            public void onRemoteCallError(String result)
            {
                listener.onError("Cannot connect to server! Please try again later!");
                checkLocalDatabaseContent(null);
            }
            
            @Override
            public void onRemoteCallComplete(Object result)
            {
                // add the content
                checkLocalDatabaseContent((WebEntity)result);
            }
            
            @Override
            public void onNoInternetError()
            {
                listener.onError("No internet connection!");
                checkLocalDatabaseContent(null);
            }
            
        }, true).invokeGetUpdate();
    }
    
    // Builds the content map by index (first argument) and content type (second argument)
    private void checkLocalDatabaseContent(WebEntity webEntity)
    {
        if (webEntity != null)
        {
            // A successful call's result is cast to UpdateContent; any other WebEntity type would
            // throw ClassCastException here.
            UpdateContent updateContent = (UpdateContent)webEntity;
            
            // Map key and stored content type differ: for example, comments go to key 1 but new
            // entities are created with type 6.
            checkContent(0, 0, updateContent.getBiblia(),
                    contentDao.loadBibleTranslationList());
            checkContent(1, 6, updateContent.getComentarii(),
                    contentDao.loadComList());
            checkContent(2, 3, updateContent.getDictionare(),
                    contentDao.loadDicList());
            checkContent(3, 5, updateContent.getStudii(),
                    contentDao.loadStdList());
            checkContent(4, 4, updateContent.getSchite(),
                    contentDao.loadSchList());
            checkContent(5, 1, updateContent.getMeditatii(),
                    contentDao.loadMedList());
            checkContent(6, 2, updateContent.getCitire(),
                    contentDao.loadCitList());
        }
        else
        {
            checkContent(0, 0, contentDao.loadBibleTranslationList());
            checkContent(1, 6, contentDao.loadComList());
            checkContent(2, 3, contentDao.loadDicList());
            checkContent(3, 5, contentDao.loadStdList());
            checkContent(4, 4, contentDao.loadSchList());
            checkContent(5, 1, contentDao.loadMedList());
            checkContent(6, 2, contentDao.loadCitList());
        }
        
        listener.onComplete(contentMap);
    }
    
    private void checkContent(int idx, int type, List<Content> contentFromServer, ContentEntity[] content)
    {
        // Local entries are copied into a new list; matched ones are updated in place and
        // unmatched server items are appended.
        ArrayList<ContentEntity> newContent = new ArrayList<ContentEntity>(Arrays.asList(content));
        
        for (int i = 0; i < contentFromServer.size(); i++)
        {
            Content serverContent = contentFromServer.get(i);
            
            Integer ver = serverContent.getEnabled();
            
            // Server items whose enabled value is null or 0 are ignored entirely, even when a
            // local copy exists.
            if (ver != null && ver != 0)
            {
                boolean exists = false;
                for (int j = 0; j < content.length; j++)
                {
                    ContentEntity localContent = content[j];
                    
                    // Matching is case-insensitive on server short name against local name, and
                    // the first match wins.
                    if (serverContent.getShortName().equalsIgnoreCase(localContent.name))
                    {
                        localContent.url = serverContent.getUrl();
                        
                        // A newer version is flagged for download only for items already
                        // downloaded and versions above 1; for example, local 2 and server 3 set
                        // version 3 and willDownload, while server 1 or an item not yet downloaded
                        // just gets the new URL.
                        if (ver > 1 && localContent.downloaded && ver > localContent.version)
                        {
                            localContent.version = ver;
                            localContent.willDownload = true;
                        }
                        exists = true;
                        break;
                    }
                }
                if (!exists)
                {
                    newContent.add(new ContentEntity(serverContent, type));
                }
            }
        }
        contentMap.put(idx, newContent);
    }
    
    /**
     * Local-only variant used when no server data arrived: it copies the array unchanged.
     */
    private void checkContent(int idx, int type, ContentEntity[] content)
    {
        contentMap.put(idx, new ArrayList<ContentEntity>(Arrays.asList(content)));
    }
    
    public void loadAllUpdatesFromServer()
    {
        loadContentFromInternet();
    }
}
