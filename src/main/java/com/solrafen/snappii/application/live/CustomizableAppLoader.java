package com.solrafen.snappii.application.live;

import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.exceptions.CustomizableAppException;
import com.solrafen.snappii.application.exceptions.NewVersionAvailableException;

/**
 * Loads a customizable app; a failure other than the user's choices becomes a
 * CustomizableAppException, so the splash clears the stored credentials.
 */
public class CustomizableAppLoader extends LiveAppLoader {

    public CustomizableAppLoader(CustomizedAppModule module, CustomAppInfoLoader infoLoader) {
        super(module, infoLoader);
    }

    @Override
    public SnappiiAppModule load() throws Exception {
        try {
            return super.load();
        } catch (ChooseBranchException | NewVersionAvailableException e) {
            throw e;
        } catch (Exception e) {
            // Everything else, runtime errors included, is wrapped; the cause is dropped and the
            // message may be null.
            throw new CustomizableAppException(e.getMessage());
        }
    }
}
