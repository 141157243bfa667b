/*
 * Looks up and applies display orders for map layers. A lazily created singleton loads the rows of
 * user.service_layers into a map keyed by portfolio, service endpoint and layer name.
 * assignDisplayOrders writes the looked-up orders onto ManageableOverlay instances, and
 * sortByDisplayOrders then sorts a list by those values. refreshPortfolioDisplayOrders reloads the
 * rows of one portfolio into the same map.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.script.SQL;

public class OverlayOrderMatcher {

	/**
	 * Created by the first getInstance call; its constructor loads the table at that point.
	 */
	private static OverlayOrderMatcher instance;
	
	/**
	 * A null display_order column is stored as -1, so a null from get means no row matched.
	 */
	private HashMap<LayerParams, Integer> displayOrders;
	
	public final class LayerParams{
		private String portfolioId;
		private String serviceEntity;
		private String layerName;
		
		public LayerParams(String portfolioID, String serviceEntity, String layerName){
			portfolioId = portfolioID;
			this.serviceEntity = serviceEntity;
			this.layerName = layerName;
		}
			
		@Override
	    public final boolean equals(Object o) {
			boolean returnValue = false;
			
			if (o instanceof LayerParams) {
				LayerParams l = (LayerParams) o;
				
				// Each pair of clauses means that both values are null or both are equal. For
				// example, (null,"A","x") equals (null,"A","x") but not ("p","A","x").
				returnValue = (portfolioId != null || l.portfolioId == null) && (portfolioId == null || portfolioId.equals(l.portfolioId))
							  && (serviceEntity != null || l.serviceEntity == null) && (serviceEntity == null || serviceEntity.equals(l.serviceEntity))
							  && (layerName != null || l.layerName == null) && (layerName == null || layerName.equals(l.layerName));								
			}
			
			return returnValue;
		}		
		
		@Override
	    public final int hashCode() {
			// The hash is the concatenation of the non-null fields, so equal keys always hash the
			// same. Unequal keys can collide, such as ("ab","c",null) and ("a","bc",null), which
			// HashMap handles through equals.
			String tempValue = "";
			
			if (portfolioId != null){
				tempValue += portfolioId;
			}
			
			if (serviceEntity != null){
				tempValue += serviceEntity;
			}
			
			if (layerName != null){
				tempValue += layerName;
			}
			
			return tempValue.hashCode();
		}		
	}
	
	@ScriptCallable
	public static OverlayOrderMatcher getInstance(){
		if (instance == null){
			instance = new OverlayOrderMatcher();			
		}
		
		return instance;
	}
	
	private OverlayOrderMatcher(){
		initDisplayOrders();
	}
	
	@ScriptCallable
	public Integer getDisplayOrder(String portfolioId, String serviceEndpoint, String layerName){
		if (displayOrders == null){
			initDisplayOrders();
		}
		
		return displayOrders.get(new LayerParams(portfolioId, serviceEndpoint, layerName));
	}
	
	private void initDisplayOrders(){
		displayOrders = new HashMap<>();
				
		// Reads every row. display_order is cast to String and parsed, so a non-numeric value
		// throws NumberFormatException. When two rows map to the same key, the later row wins.
		for (HashMap<String, Object> hm : SQL.selectObjects("Select portfolio_id, service_endpoint, layer_name, display_order from user.service_layers")){
			displayOrders.put(new LayerParams((String) hm.get("portfolio_id"), (String) hm.get("service_endpoint"), (String) hm.get("layer_name")),
							(hm.get("display_order") == null ? -1 : Integer.parseInt((String) hm.get("display_order"))));			
		}
	}
	
	@ScriptCallable
	public void refreshPortfolioDisplayOrders(String portfolioId){
		// Only adds or overwrites entries for this portfolio. Keys whose rows were deleted from
		// the table stay in the map.
		for (HashMap<String, Object> hm : SQL.selectObjects("Select portfolio_id, service_endpoint, layer_name, display_order from user.service_layers where portfolio_id = ?",
				new Object[] {portfolioId})){
			displayOrders.put(new LayerParams((String) hm.get("portfolio_id"), (String) hm.get("service_endpoint"), (String) hm.get("layer_name")),
							(hm.get("display_order") == null ? -1 : Integer.parseInt((String) hm.get("display_order"))));						
		}
	}
	
	@ScriptCallable
	public void assignDisplayOrders(List<Overlay> overlays, String portfolioId){
		if (portfolioId == null){
			return;
		}
		
		for (Overlay o : overlays){
			if (o instanceof ManageableOverlay){
				ManageableOverlay m = (ManageableOverlay) o;
				
				// The endpoint is always "GEOPACKAGE" and the layer name is the overlay's unique
				// identifier. With no matching row, null is set, which clears any earlier order.
				Integer displayOrder =	getInstance().getDisplayOrder(portfolioId, "GEOPACKAGE", ((ManageableOverlay) o).getUniqueIdentifier());
				
				m.setDisplayOrder(displayOrder);				
			}
		}
	}
	
	@ScriptCallable
	public void sortByDisplayOrders(List<Overlay> overlays){
		// Collections.sort is stable, so overlays that compare equal keep their input order.
		Collections.sort(overlays, new Comparator<Overlay>(){		
			@Override
			public final int compare(Overlay o1, Overlay o2) {
				return compareByDisplayOrder(o1, o2);
			}		
		});
	}
	
	/**
	 * Sorting method.
	 */
	public static int compareByDisplayOrder(Overlay o1, Overlay o2) {
		// A pair that is not both ManageableOverlay compares as equal.
		int returnValue = 0;
		
		if (o1 instanceof ManageableOverlay && o2 instanceof ManageableOverlay){
			ManageableOverlay m1 = (ManageableOverlay) o1;
			ManageableOverlay m2 = (ManageableOverlay) o2;
			
			// Layers without a display order sort before those with one; otherwise sort by display order.
			if (m1.getDisplayOrder() == null && m2.getDisplayOrder() != null){
				returnValue = -1;
			}else if (m2.getDisplayOrder() == null && m1.getDisplayOrder() != null){
				returnValue = 1;
			}
			else if (m1.getDisplayOrder() == null && m2.getDisplayOrder() == null){
				// Neither has a display order: leave the existing order.
			}else {
				// Ascending order: orders 3 and 7 give -4, so 3 comes first. A -1 from a null
				// column sorts before 0.
				returnValue = m1.getDisplayOrder() - m2.getDisplayOrder();
			}
		}
			
		return returnValue;		
	}	
}
