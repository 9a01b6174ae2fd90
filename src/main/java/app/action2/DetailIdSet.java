/*
 * Holds string ids in a hash set bound to an owning OoiAction and an OoiDetailed, and starts out
 * holding that object's id.
 */
package app.action2;

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.HashSet;

public class DetailIdSet extends HashSet<String> {

  public final OoiAction owner;
  public final OoiDetailed detailed;

  public DetailIdSet(OoiAction owner, OoiDetailed detailed) {
    this.owner = owner;
    this.detailed = detailed;
    this.add(detailed.getId());
  }

}
