package com.lorrafen.game;

import de.fentelix.android.pawserver.PawServerService;

/**
 * The web server service that the game shell starts; its state is PawServerService's.
 */
public class BuildOwnPawServerService extends PawServerService {
}
