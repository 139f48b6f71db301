/*
 * Turns a tree of ContainerNode descriptions into live LWUIT components. Any text, image path or
 * parameter that starts with "@" is filled in from a dynamic-value hashtable. The public entry
 * walks a container's children recursively. It skips any child whose dependency expression or
 * customization check fails, then dispatches on the component type code to a factory for that kind
 * of widget. Button nodes become commands through generateExtendedCommand, which maps the node's
 * action code to a factory command or a GenericExtendedCommand. An IComponentBuilderListener
 * supplies the location, action listener and map painter, and it receives headers, menu items,
 * key-bound fields and URL images. When the attach flag is set, generated components are stored
 * back on their nodes so a later build can refill them instead of creating new ones.
 */
package inca.app.gui.shared.misc;

import bradavik.common.component.ButtonComponentNode;
import bradavik.common.component.CheckBoxComponentNode;
import bradavik.common.component.ComponentNode;
import bradavik.common.component.ContainerNode;
import bradavik.common.component.ImageComponentNode;
import bradavik.common.component.LabelComponentNode;
import bradavik.common.component.StyleNode;
import bradavik.common.component.TextComponentNode;
import bradavik.common.component.TextEditComponentNode;
import bradavik.common.location.Location;
import bradavik.common.util.GuiUtil;
import bradavik.common.util.Images;
import bradavik.common.util.Properties;
import bradavik.common.util.ResourceFiles;
import bradavik.common.util.TMStringTokenizer;
import bradavik.common.util.Translator;

import com.sun.lwuit.Button;
import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.Label;
import com.sun.lwuit.Painter;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.layouts.FlowLayout;
import com.sun.lwuit.layouts.Layout;
import com.sun.lwuit.plaf.Border;
import com.sun.lwuit.plaf.Style;
import com.sun.lwuit.plaf.UIManager;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.TMCommand;
import com.welrevia.dalranor.XYLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.fonts.TMFont;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.handlers.CommunityHandler;
import inca.app.resources.Customization;
import inca.app.resources.IncaResourceManager;
import inca.app.storage.AppSettings;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import widgets.WeatherComponent;

public class ComponentBuilder {
	 
	/**
	 * Per-build cache that maps a provider id string to "true" or "false". checkProviderPermision
	 * fills it lazily, and clearLocalVars sets it back to null after each public build, so a later
	 * build reads AppSettings.V_providerPermissions again.
	 */
	private Hashtable m_providerHash;
	private boolean m_firstFocusedComponentFound = false;
	
	 
	private boolean isComparisonConditionFulfilled(String token, Hashtable hash) {
		boolean result = false;
		int separatorIndex = token.indexOf("=");
		// A '=' in the first or last position means an empty key or an empty expected value, and
		// the result stays false.
		if (!(separatorIndex == 0 || separatorIndex == token.length() - 1)){
			String key = token.substring(0, separatorIndex);
			String valueFromHash = (String)hash.get(key);
			if(valueFromHash != null) {
				String expectedVal = token.substring(separatorIndex + 1);
				String compareWithVal = expectedVal;
				
				// A leading "@" on the right side makes it an indirect reference. If the
				// referenced key is missing, the answer is false rather than a comparison with the
				// literal text.
				if(expectedVal.startsWith("@")) {
						String tmpString = expectedVal.substring(1);
						String tmpStringVal = (String)hash.get(tmpString);
						if(tmpStringVal == null) {
							return result;
						} else {
							compareWithVal = tmpStringVal;
						}
				}
				
				if(compareWithVal.equals(valueFromHash))
					result = true;
			}
		}
		return result;
	}

	private boolean checkDependencesOnDeviceConst(String tmpString) {
		return tmpString.equals("TOUCH_USE_SOFT_BACK") ||
				tmpString.equals("SUPPORT_IN_APP_BROWSER");
	}
	
	public boolean checkIfComponentShouldNotBeUsed(String componentDependOnValueField, Hashtable dynamicInfoHash) {
		boolean componentShouldNotBeUsed = false;
		if (dynamicInfoHash != null && componentDependOnValueField != null) {
			String delimiter = ",";
			boolean isAnd = true;
			// Only one delimiter is used for the whole expression. If any "|" is present the
			// tokens are ORed, otherwise they are split on "," and ANDed. Example: "@a,@b" with
			// a="1" and b="" hides the component, because the second token fails and AND stops
			// there.
			if (componentDependOnValueField.indexOf("|") >= 0) {
				delimiter = "|";
				isAnd = false;
			}
			TMStringTokenizer tokenizer = new TMStringTokenizer(componentDependOnValueField, delimiter);
			while(tokenizer.hasMoreElements() ) {
				// Each token is judged on its own. The returned value is the flag of the last
				// token evaluated, and the break at the bottom of the loop provides the
				// short-circuit.
				componentShouldNotBeUsed = false;
				String currentToken = tokenizer.nextToken();
				// "#id" passes only when checkProviderPermision reports the id as permitted. A
				// non-numeric id is reported as not permitted, so the component is hidden.
				if (currentToken.indexOf('#') == 0) {
					String tmpKey = currentToken.substring(1);
					if(!checkProviderPermision(tmpKey))
						componentShouldNotBeUsed = true;
					else
						componentShouldNotBeUsed = false;
				} else if (currentToken.indexOf("@") == 0) {
					// A comparison token ends the loop at once, whatever the delimiter. Its
					// outcome becomes the final answer and later tokens are never read.
					if(currentToken.indexOf("=") > 0) {
						String tmpStr = currentToken.substring(1);
						if(isComparisonConditionFulfilled(tmpStr, dynamicInfoHash)) {
							componentShouldNotBeUsed = false;
						} else {
							componentShouldNotBeUsed = true;
						}
						break;
					} else {
						// A plain "@key" hides the component when the value is missing or empty,
						// unless the key is one of the device constants above.
						String tmpKey = currentToken.substring(1);
						String tmpVal = (String)dynamicInfoHash.get(tmpKey);
						if (tmpVal == null || tmpVal.equals("") ) {
							if(!checkDependencesOnDeviceConst(tmpKey))
								componentShouldNotBeUsed = true;
							else
								componentShouldNotBeUsed = false;
						}
					}	
				} else if (currentToken.indexOf("!") == 0) {
					
					// Negated comparison, written "!@key=value": the first two characters are
					// dropped, and the component is hidden when the comparison holds. This token
					// also ends evaluation.
					if(currentToken.indexOf("=") > 0 ) {
						String tmpStr = currentToken.substring(2);
						if(isComparisonConditionFulfilled(tmpStr, dynamicInfoHash)) {
							componentShouldNotBeUsed = true;
						} else {
							componentShouldNotBeUsed = false;
						}
						break;
					} else {
						// A negated "!#id" hides the component when the provider is permitted; a
						// negated "!@key" is handled in the next branch.
						String negatedToken = currentToken.substring(1);
						if (negatedToken.indexOf('#') == 0 ) {
							String tmpKey = negatedToken.substring(1);
							componentShouldNotBeUsed = checkProviderPermision(tmpKey);
						}else if (negatedToken.indexOf("@") == 0) {
							// "!@key" hides the component when the key has a non-empty value. If
							// the key is absent, it hides only for the device constants. An empty
							// string leaves the component shown.
							String tmpKey = negatedToken.substring(1);
							String tmpVal = (String)dynamicInfoHash.get(tmpKey);
							if (tmpVal == null) {
								componentShouldNotBeUsed = checkDependencesOnDeviceConst(tmpKey);
							}
							if (tmpVal != null && (!tmpVal.equals(""))) {
								componentShouldNotBeUsed = true;
							}
						}						
					}
				}
				// AND stops at the first failing token, because the flag is true. OR stops at the
				// first passing token, because the flag is false. Example: "#5|@name" with
				// provider 5 denied and name="x" runs on to the second token and returns false.
				if (isAnd ?  componentShouldNotBeUsed : !componentShouldNotBeUsed) {
					break;
				}
				
			}
		}
		return componentShouldNotBeUsed;
	}
	
	/**
	 * Looks up whether a numeric provider id appears in AppSettings.V_providerPermissions. The
	 * first lookup for a given string scans the array and caches "true" or "false". Later lookups
	 * read the cache. The cache is keyed by the original string, so "05" and "5" get separate
	 * entries even though both parse to 5.
	 */
	private boolean checkProviderPermision(String textPoviderID) {
		boolean ret = false;
		try{
			int providerId = Integer.parseInt(textPoviderID);
			if (m_providerHash == null)
				m_providerHash = new Hashtable();
			if(!m_providerHash.containsKey(textPoviderID)) {
				boolean providerFound = false;
				for(int i = 0; i<AppSettings.V_providerPermissions.length ;i++){ 
					if(providerId == AppSettings.V_providerPermissions[i]) {
						providerFound = true;
						m_providerHash.put(textPoviderID, "true");
						ret = true;	
						break;
					}
				}
				if(!providerFound) {
					m_providerHash.put(textPoviderID, "false");
				}
					
			}else {
				String tmpStr = (String)m_providerHash.get(textPoviderID);
				ret = (tmpStr.equals("true"));
			}
		}catch (Exception e) { }
		return ret;
	}
	
	
	
	/**
	 * Builds the whole tree with contNode as the base container. Only the base container converts
	 * its internal style map and sends its header children to the listener. The result is null
	 * when contNode is null or its layout code is not recognised.
	 */
	public Container generateGuiContainerFromNodeAndDynamicInfo (ContainerNode contNode, Hashtable dynamicInfoHash, 
				IComponentBuilderListener compBuilderListener, boolean shouldAttachComponentsToContNode) {
		Container ret = generateGuiContainerFromNodeAndDynamicInfo(contNode, dynamicInfoHash, 
				compBuilderListener, true, null, shouldAttachComponentsToContNode);
		// Dropping the permission cache here means cached answers live only for one top-level
		// build.
		clearLocalVars();
		return ret;
	}
	
	private void clearLocalVars() {
		m_providerHash = null;
	}
	
	/**
	 * Recursive worker. isBaseContainer is true only for the top call, and nested calls receive
	 * the style map the top call already converted through internalStylesMapParam.
	 */
	private Container generateGuiContainerFromNodeAndDynamicInfo (ContainerNode contNode, Hashtable dynamicInfoHash, 
			IComponentBuilderListener compBuilderListener, 
			boolean isBaseContainer,
			Hashtable internalStylesMapParam,
			boolean shouldAttachComponentsToContNode) {
		Component tmpGuiComponent = null;
		Container generatedGuiContainer = null;
		boolean isBorderLayout = false;
		
		if (contNode == null) {
			return null;
		}
		Hashtable internalStylesMap = null;
		// Only the base container turns each StyleNode into a Style, keyed by style name. Nested
		// containers share that map instead of converting it again.
		if (isBaseContainer) {
			if (contNode.m_internalStylesMap != null) {
				int size = contNode.m_internalStylesMap.size();
				if (size > 0) {
					internalStylesMap = new Hashtable(size);
					Object currStyleName = null;
					StyleNode currStyleNode = null;
					Style currGuiStyle = null;
					Enumeration stylesNames =  contNode.m_internalStylesMap.keys();
					while (stylesNames.hasMoreElements()) {
						currStyleName = stylesNames.nextElement();
						currStyleNode = (StyleNode)contNode.m_internalStylesMap.get(currStyleName);
						currGuiStyle = generateGuiStyleFromNode(currStyleNode);
						internalStylesMap.put(currStyleName, currGuiStyle);
					}
				}
			}
		} else {
			internalStylesMap = internalStylesMapParam;
		}
		
		// An unknown layout code gives null, and the container is then not built at all. The
		// instanceof test before the null check cannot throw, because instanceof on null is false.
		Layout contLayout = generateLayoutFromContainerNode(contNode.m_layout);
		if (contLayout instanceof BorderLayout) {
			isBorderLayout = true;
		}
		
		if (contLayout == null) {
			return null;
		}
		
		

		// A node that already holds a generated container has that container refilled rather than
		// replaced. With the attach flag off, nodes are left untouched and every build creates
		// fresh containers.
		if (contNode.m_generateComponent == null) {	
			
			// Touch containers become ScrollableContainer. The cast in the reuse branch relies on
			// the stored component having been created under the same isTouchContainer value.
			if (contNode.isTouchContainer) {
				generatedGuiContainer = new ScrollableContainer(contLayout, true);
			} else 
				generatedGuiContainer = new Container(contLayout);	
			if (shouldAttachComponentsToContNode) {
				contNode.m_generateComponent = generatedGuiContainer;
			}
		}else{
			if (contNode.isTouchContainer) {
				generatedGuiContainer = (ScrollableContainer)contNode.m_generateComponent;
			} else
				generatedGuiContainer = (Container)contNode.m_generateComponent;
		}
		// The node's style id becomes the container's UIID. The internal-style lookup that follows
		// has no effect on the result yet.
		String styleIdFromNode = contNode.m_styleId;
		if (styleIdFromNode != null) {
			Style tmpRepositoryStyle = UIManager.getInstance().getComponentStyle(styleIdFromNode);
			generatedGuiContainer.setUIID(styleIdFromNode);
			if ((tmpRepositoryStyle != null) && (internalStylesMap != null)) {
				Style tmpInternalStyle = (Style)internalStylesMap.get(styleIdFromNode);
				if (tmpInternalStyle != null) {
					// At present do nothing
				}
			}	
		}
		// Reset so that the per-child style check further down sees only style ids that are set
		// inside the loop.
		styleIdFromNode = null;
		
		int numOfInternalComponents = 0;
		if (contNode.m_componentsList != null) {
			numOfInternalComponents = contNode.m_componentsList.size();
		}
		ComponentNode tmpComponentNode = null;
		
		// The customization is fetched once and reused for every child's checks.
		Customization cust = IncaResourceManager.getInstance().getCustomization();
				
		for (int i = 0 ; i < numOfInternalComponents ; i++) {
			boolean headerContainerJustAdded = false;
			tmpComponentNode = (ComponentNode)contNode.m_componentsList.elementAt(i);
			// Each child's previously generated component is first removed from its old parent. A
			// child filtered out on this build then disappears from the screen, and a shown child
			// can be added again without having two parents.
			removeGuiComponentFromPerentContainer(tmpComponentNode);
			// A child is skipped when its dependency expression fails, then when either
			// customization field fails the customization's isTrueLight test.
			if (checkIfComponentShouldNotBeUsed(tmpComponentNode.m_dependsOnValue, dynamicInfoHash)) {
				continue;
			}
			if (!cust.isTrueLight(tmpComponentNode.m_dependsOnValue)) {
				continue;
			}
			if (!cust.isTrueLight(tmpComponentNode.m_dependsOnCustomization)) {
				continue;
			}
			// Buttons with action 12 are only shown when SMS is in use
			if ((tmpComponentNode.m_componentType == 3) ||
				(tmpComponentNode.m_componentType == 9)) {
				ButtonComponentNode buttonNode = (ButtonComponentNode)tmpComponentNode;
				if (buttonNode.m_action == 12) {
					if (!AppSettings.V_usingSMS) {
						continue;
					}
				}
			}
			// Type codes: 1 nested container, 3 button, 4 image, 5 text area, 6 label, 7
			// predefined widget, 8 text edit, 9 touch button, 10 check box.
			switch (tmpComponentNode.m_componentType) {
			case 1: {
				ContainerNode tmpContNode = (ContainerNode)tmpComponentNode;
				tmpGuiComponent = generateGuiContainerFromNodeAndDynamicInfo((ContainerNode)tmpComponentNode, 
						dynamicInfoHash, compBuilderListener, false, internalStylesMap, shouldAttachComponentsToContNode);
				// Header containers directly under the base container are not added here. They get
				// the "ComponentBuilderBaseContainer" UIID and go to the listener with their node
				// constraint, which becomes null if ExtBorderLayout rejects it.
				if (isBaseContainer) {
					if (tmpContNode.m_isHeader) {
						tmpGuiComponent.setFocusable(false);
						tmpGuiComponent.setUIID("ComponentBuilderBaseContainer");
						if (compBuilderListener != null) {
							// Passing false means a node without a constraint gives null instead
							// of defaulting to CENTER.
							String headerConstraint = (String)getProperConstraints(tmpComponentNode, false);
							if (!ExtBorderLayout.isConstraintValid(headerConstraint)) {
								headerConstraint = null;
							}
							compBuilderListener.setHeaderForComponentBuilder(tmpGuiComponent, headerConstraint);
						}
						((Container)tmpGuiComponent).setScrollableX(false);
						continue;
					}
				} 
				// A nested container whose children were all filtered out is dropped, so it takes
				// no space in the parent.
				if (((Container)tmpGuiComponent).getComponentCount() == 0) {
					continue;
				}
				((Container)tmpGuiComponent).setScrollableX(false);
				break;
			} 

			case 3: {
				ButtonComponentNode btnNode = (ButtonComponentNode)tmpComponentNode;
				// A menu-item button becomes a command handed to the listener for the screen menu
				// instead of a component. Without a listener the command is built and then
				// discarded.
				if (btnNode.m_isMenuItem) {
					Command cmd = null;
					cmd = generateMenuCommandFromNode(btnNode, dynamicInfoHash, compBuilderListener);
					if (compBuilderListener != null) {
						compBuilderListener.addMenuItemToScreenForComponentBuilder(cmd, btnNode.m_isCenterItem);
					}	
					continue;
				} else {
					tmpGuiComponent = generateGuiButtonComponentFromNode(btnNode, dynamicInfoHash, compBuilderListener);
				}
				break;
			}
			case 4: {
				ImageComponentNode imgCompNode = (ImageComponentNode)tmpComponentNode;
				Location location = null;
				if (compBuilderListener != null) {
					location = compBuilderListener.getLocationForComponentBuilder();
				}
				// A null image label, for example a resource file that failed to load, skips this
				// child entirely.
				tmpGuiComponent = generateGuiImageComponentFromNode(imgCompNode, dynamicInfoHash, location, shouldAttachComponentsToContNode);
				if (tmpGuiComponent == null) {
					continue;
				}
				// Source 3 produces a placeholder label. The listener then receives the path,
				// resolved from "@key" in the same way as inside the image factory, so it can fill
				// the image from that URL.
				if (imgCompNode.m_imageSource == 3) {
					String myImgPath = imgCompNode.m_imagePath;
					if ((imgCompNode.m_imagePath != null) && (compBuilderListener != null)) {
						if ((dynamicInfoHash != null) && (imgCompNode.m_imagePath.indexOf("@") == 0)) {
							String tmpKey = imgCompNode.m_imagePath.substring(1);
							String tmpVal = (String)dynamicInfoHash.get(tmpKey);
							if (tmpVal != null) {
								myImgPath = tmpVal;
							}
						}
						compBuilderListener.addUrlBasedImageComponentForComponentBuilder((Label)tmpGuiComponent, myImgPath);	
					}
				} else if (imgCompNode.m_imageSource == 5) {
					// Source 5 labels are handed to the listener without a path.
					if (compBuilderListener != null) {
						compBuilderListener.addAdvertiseImageForComponentBuilder((Label)tmpGuiComponent);
					}
				}
				break;
			}
			case 5: {
				tmpGuiComponent = generateGuiTextComponentFromNode((TextComponentNode)tmpComponentNode, dynamicInfoHash, shouldAttachComponentsToContNode);
				break;
			}
			case 6: {
				tmpGuiComponent = generateGuiLabelComponentFromNode((LabelComponentNode)tmpComponentNode, dynamicInfoHash, shouldAttachComponentsToContNode);
				break;
			}
			case 7: {
				tmpGuiComponent = generateGuiPredefinedComponentFromNode(tmpComponentNode, dynamicInfoHash, compBuilderListener, shouldAttachComponentsToContNode);
				break;
			}
			case 8: {
				tmpGuiComponent = generateGuiTextEditComponentFromNode((TextEditComponentNode)tmpComponentNode, dynamicInfoHash, compBuilderListener, shouldAttachComponentsToContNode);
				break;
			}
			case 9: {
				ButtonComponentNode tbtnNode = (ButtonComponentNode)tmpComponentNode;
				if (tbtnNode.m_isMenuItem) {
					Command cmd = null;
					cmd = generateMenuCommandFromNode(tbtnNode, dynamicInfoHash, compBuilderListener);
					if (compBuilderListener != null) {
						compBuilderListener.addMenuItemToScreenForComponentBuilder(cmd, tbtnNode.m_isCenterItem);
					}	
					continue;
				} else {
					tmpGuiComponent = generateGuiTButtonComponentFromNode(tbtnNode, dynamicInfoHash, compBuilderListener);
				}
				break;
			}
			case 10: {
				tmpGuiComponent = generateGuiCheckBoxComponentFromNode((CheckBoxComponentNode)tmpComponentNode, dynamicInfoHash, compBuilderListener, shouldAttachComponentsToContNode);
				break;
			}
			}
			if (tmpGuiComponent != null) {
				
				// The node's style id becomes the component's UIID.
				if (tmpComponentNode.m_styleId != null) {
					tmpGuiComponent.setUIID(tmpComponentNode.m_styleId);
				} else {
					if ((tmpComponentNode.m_componentType != 5)
						&& (tmpComponentNode.m_componentSubType != 1)){
						tmpGuiComponent.setUIID(tmpComponentNode.m_styleId);
						styleIdFromNode = tmpComponentNode.m_styleId;
					}
				}
					
				if ((styleIdFromNode != null) && (UIManager.getInstance().getComponentStyle(styleIdFromNode)!= null) && (internalStylesMap != null)) {
					Style tmpInternalStyle = (Style)internalStylesMap.get(styleIdFromNode);
					if (tmpInternalStyle != null) {
						// At present do nothing
					}
				}
				// A header flag overrides any UIID set above.
				if (tmpComponentNode.m_isHeader) {
					tmpGuiComponent.setUIID("ComponentBuilderBaseContainer");
				}
				// In a BorderLayout parent, each child goes under its node constraint, with CENTER
				// as the default. Other layouts add children in node order.
				if (isBorderLayout) {
					Object constraintObj = getProperConstraints(tmpComponentNode, true);
					generatedGuiContainer.addComponent(constraintObj, tmpGuiComponent); 
				} else if (!headerContainerJustAdded){
					generatedGuiContainer.addComponent(tmpGuiComponent);	
				}
				
				// If FocusOnFirstComponent is turned OFF, buttons and text edits are made focusable.
				if ((contNode.m_isFocusOnFirstComponent == false)&&
					(
					(tmpComponentNode.m_componentType == 3) ||
					(tmpComponentNode.m_componentType == 9) ||
					(tmpComponentNode.m_componentType == 8))

				) {
					tmpGuiComponent.setFocusable(true);
				}
				 
				// This runs after the block above and sets focusability again, so it is the final
				// setting. A type-5 TMTextArea is never focusable, and every other type follows
				// the node's m_isFocusable flag.
				if (tmpComponentNode.m_componentType == 5) {
					if (tmpGuiComponent instanceof TMTextArea) {
						((TMTextArea)tmpGuiComponent).setFocusable(false);
					}
				} else if (tmpComponentNode.m_isFocusable) {
					tmpGuiComponent.setFocusable(true);
				} else {
					tmpGuiComponent.setFocusable(false);
				}
			}
		}
		return generatedGuiContainer;
	}
	/**
	 * Detaches the node's stored component from whatever container currently holds it. Nodes
	 * without a stored component, and components without a parent, are left alone.
	 */
	private void removeGuiComponentFromPerentContainer(ComponentNode tmpComponentNode) {
		if(tmpComponentNode != null && tmpComponentNode.m_generateComponent != null) {
			Container perentCont = ((Component)tmpComponentNode.m_generateComponent).getParent();
			if(perentCont != null) {
				perentCont.removeComponent((Component)tmpComponentNode.m_generateComponent);
			}
		}
	}
	/**
	 * Maps the node's textual constraint to a BorderLayout constant. "centerToDisplay" maps to the
	 * string "CenterToDisplay". A missing or unknown constraint gives CENTER when returnDefaultVal
	 * is true and null otherwise. Example: "south" gives SOUTH, and "top" gives CENTER or null.
	 */
	private Object getProperConstraints(ComponentNode node, boolean returnDefaultVal) {
		String constraintObj = null;
		if (returnDefaultVal) {
			constraintObj = BorderLayout.CENTER;
		}
		if (node.m_constraints != null) {
			if (node.m_constraints.equals("center")) {
				constraintObj = BorderLayout.CENTER;
			} else if (node.m_constraints.equals("south")) {
				constraintObj = BorderLayout.SOUTH;	
			} else if (node.m_constraints.equals("north")) {
				constraintObj = BorderLayout.NORTH;	
			} else if (node.m_constraints.equals("west")) {
				constraintObj = BorderLayout.WEST;	
			} else if (node.m_constraints.equals("east")) {
				constraintObj = BorderLayout.EAST;	
			} else if (node.m_constraints.equals("centerToDisplay")) {
				constraintObj = "CenterToDisplay";
			}
			
		}
		return constraintObj;
	}

	private Style generateGuiStyleFromNode(StyleNode styleNode) {
		return generateGuiStyleFromNode(styleNode, null);
	}
	
	
	/**
	 * Creates a new Style copied from originalGuiStyle, or from the UIManager style for the empty
	 * UIID. Only fields whose node value is not the Integer.MIN_VALUE sentinel are overridden.
	 */
	private Style generateGuiStyleFromNode(StyleNode styleNode, Style originalGuiStyle) {
		Style style = originalGuiStyle==null?UIManager.getInstance().getComponentStyle(""):originalGuiStyle;
		Style newGuiStyle = new Style(style);
		if (styleNode.m_bgColor != Integer.MIN_VALUE) {
			newGuiStyle.setBgColor(styleNode.m_bgColor);	
		}
		if (styleNode.m_fgColor != Integer.MIN_VALUE) {
			newGuiStyle.setFgColor(styleNode.m_fgColor);	
		}
		if (styleNode.m_bgSelectionColor != Integer.MIN_VALUE) {
			newGuiStyle.setBgSelectionColor(styleNode.m_bgSelectionColor);	
		}
		if (styleNode.m_fgSelectionColor != Integer.MIN_VALUE) {
			newGuiStyle.setFgSelectionColor(styleNode.m_fgSelectionColor);	
		}
		int newMarginTop, newMarginBottom, newMarginLeft, newMarginRight;
		// Each side is resolved on its own. Example: marginTop at the sentinel and the other
		// margins at 2 keeps the base top margin and sets the rest to 2.
		newMarginTop = (styleNode.m_marginTop == Integer.MIN_VALUE)? newGuiStyle.getMargin(Component.TOP): styleNode.m_marginTop;
		newMarginBottom = (styleNode.m_marginBottom == Integer.MIN_VALUE)? newGuiStyle.getMargin(Component.BOTTOM): styleNode.m_marginBottom;
		newMarginLeft = (styleNode.m_marginLeft == Integer.MIN_VALUE)? newGuiStyle.getMargin(Component.LEFT): styleNode.m_marginLeft;
		newMarginRight = (styleNode.m_marginRight == Integer.MIN_VALUE)? newGuiStyle.getMargin(Component.RIGHT): styleNode.m_marginRight;
		newGuiStyle.setMargin(newMarginTop, newMarginBottom, newMarginLeft, newMarginRight);
		
		int newPaddingTop, newPaddingBottom, newPaddingLeft, newPaddingRight;
		newPaddingTop = (styleNode.m_paddingTop == Integer.MIN_VALUE)? newGuiStyle.getPadding(Component.TOP): styleNode.m_paddingTop;
		newPaddingBottom = (styleNode.m_paddingBottom == Integer.MIN_VALUE)? newGuiStyle.getPadding(Component.BOTTOM): styleNode.m_paddingBottom;
		newPaddingLeft = (styleNode.m_paddingLeft == Integer.MIN_VALUE)? newGuiStyle.getPadding(Component.LEFT): styleNode.m_paddingLeft;
		newPaddingRight = (styleNode.m_paddingRight == Integer.MIN_VALUE)? newGuiStyle.getPadding(Component.RIGHT): styleNode.m_paddingRight;
		newGuiStyle.setPadding(newPaddingTop, newPaddingBottom, newPaddingLeft, newPaddingRight);
		
		Painter originalBgPainter = newGuiStyle.getBgPainter();
		if(originalBgPainter != null) {
			newGuiStyle.setBgPainter(originalBgPainter);
		}
		
		// A font name is applied only when TMFont.getFont finds a font for it. Otherwise the
		// copied font stays.
		if(styleNode.m_font != null) {
			TMFont font = TMFont.getFont(styleNode.m_font);
			if(font != null)
				newGuiStyle.setFont(font);
		}
		return newGuiStyle;
	}
	
	/**
	 * Builds or refills a label that shows the node's image. The icon depends on the source code:
	 * 4 uses the location's icon, 2 loads a resource file, and 3 uses Images.NULL_IMAGE as a
	 * placeholder for the listener to replace. Any other source leaves the icon null.
	 */
	private Label generateGuiImageComponentFromNode(ImageComponentNode imageComponentNode, Hashtable dynamicValuesHash, Location location, boolean shouldAttachComponentsToContNode) {
		Label imageGuiComponent = null;
		Image img = null;
		// With no location, source 4 ends up with a null icon but still produces a label.
		if(imageComponentNode.m_imageSource == 4) {
			if(location != null)
				img = location.getIcon(true, (byte) 4);
		} else
		if (((imageComponentNode.m_imageSource == 2) ||
				(imageComponentNode.m_imageSource == 3)) && (imageComponentNode.m_imagePath != null)) {		
			String imagePath = imageComponentNode.m_imagePath;
			// An "@key" path is replaced by the dynamic value. If the key has no value, the
			// literal "@key" text is kept as the path.
			if ((dynamicValuesHash != null) && (imageComponentNode.m_imagePath.indexOf("@") == 0)) {
				String tmpKey = imageComponentNode.m_imagePath.substring(1);
				String tmpVal = (String)dynamicValuesHash.get(tmpKey);
				if (tmpVal != null) {
					imagePath = tmpVal;
				}
			}

			if (imageComponentNode.m_imageSource == 2) {
				try {
					img =  ResourceFiles.getImage(imagePath, false, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning null makes the caller skip the child, so a missing resource image
				// produces no empty label.
				if (img == null) {
					return null;
				}
			} else if (imageComponentNode.m_imageSource == 3) {
					img = Images.NULL_IMAGE;
			}
		}
		if (imageComponentNode.m_generateComponent == null) {
				imageGuiComponent = new TMLabel("");
				if (shouldAttachComponentsToContNode) {
					imageComponentNode.m_generateComponent = imageGuiComponent;
				}
		}else {
			imageGuiComponent = (Label)imageComponentNode.m_generateComponent;
		}
		
		imageGuiComponent.setIcon(img);
		
		// Alignment codes: 101 centers, 102 right-aligns, and anything else left-aligns.
		int alignValueToSetInGuiComponent = Component.LEFT;
		switch(imageComponentNode.m_align) {
		case 101:
			alignValueToSetInGuiComponent = Component.CENTER;
			break;
		case 102:
			alignValueToSetInGuiComponent = Component.RIGHT;
			break;
		}
		imageGuiComponent.setAlignment(alignValueToSetInGuiComponent);
		return imageGuiComponent;
	}
	 
	/**
	 * Builds a menu command from a button node. The node's button text must not be null, because
	 * it is compared before any check.
	 */
	private Command generateMenuCommandFromNode(ButtonComponentNode buttonComponentNode, Hashtable dynamicValuesHash, IComponentBuilderListener compBuilderListener) {
		Command command = null;

		String textForGuiComponent = buttonComponentNode.m_buttonText;
		// The "---" text returns the shared separator command before any dynamic substitution or
		// action mapping.
		if (textForGuiComponent.equals("---")) {
			command = AScreen.SEPERATOR_COMMAND;
			return command;
		} 
		

		// Text of the form "@key" is replaced by the dynamic value when one exists; otherwise the
		// literal stays.
		if ((dynamicValuesHash != null) && (buttonComponentNode.m_buttonText.indexOf("@") == 0)) {
			String tmpKey = buttonComponentNode.m_buttonText.substring(1);
			String tmpVal = (String)dynamicValuesHash.get(tmpKey);
			if (tmpVal != null) {
				textForGuiComponent = tmpVal;
			}
		}
				
		Location location = null;
		if (compBuilderListener != null) {
			location = compBuilderListener.getLocationForComponentBuilder();
		}

		return generateExtendedCommand(textForGuiComponent, null, buttonComponentNode, dynamicValuesHash, location, compBuilderListener);
	}
	
	private TMCommand generateExtendedCommand(String cmdText, Image img, ButtonComponentNode buttonComponentNode, Hashtable dynamicValuesHashtable,
			Location location, IComponentBuilderListener compBuilderListener) {
		byte action = buttonComponentNode.m_action;
		TMCommand cmd = null;
		ACommonCommands cmdFactory = ACommonCommands.getInstance();
		if (cmdText == null) {
			cmdText = "";
		}
		String actionParamsForCommand = buttonComponentNode.m_actionParams;
		if (dynamicValuesHashtable != null && actionParamsForCommand != null && actionParamsForCommand.indexOf("@") ==0) {
			String tmpKey = actionParamsForCommand.substring(1);
			String tmpVal = (String)dynamicValuesHashtable.get(tmpKey);
			if (tmpVal != null) {
				actionParamsForCommand = tmpVal;
			}
		}
		
		cmd = createCommonCommands(cmdText, img, location, action, cmd, cmdFactory,
				actionParamsForCommand, buttonComponentNode, compBuilderListener, dynamicValuesHashtable);
				
		// The touch mapping is tried only for non-zero actions the common mapping did not cover.
		// Example: action 22 falls through the common switch and becomes factory id 100015.
		if(action != 0 && cmd == null){
			cmd = createTouchCommands(cmdText, img, location, action, cmd, cmdFactory, actionParamsForCommand);
		} 
		if(cmd == null) {
			cmd = new GenericExtendedCommand(cmdFactory.getApplication(), cmdText, 
					img, action, false);
		}
		// The audit string is split on spaces and each "@key" word is replaced by its dynamic
		// value before being stored on the command.
		if (buttonComponentNode.m_buttonAudit != null) {
			String audit = tokenizeTextAndParseMultipleDynamicValues(buttonComponentNode.m_buttonAudit, " ", dynamicValuesHashtable);
			cmd.setAuditParam(audit);
		}
		
		return cmd;
	}
	/**
	 * Maps an action code to a command. Most codes ask the factory for a fixed command id, passing
	 * the text, image, location and params. An unmapped code returns the cmd argument unchanged,
	 * which callers pass as null.
	 */
	private TMCommand createCommonCommands(String cmdText, Image img,
			Location location, byte action, TMCommand cmd, ACommonCommands cmdFactory,
			String actionParamsForCommand, ButtonComponentNode buttonComponentNode,
			IComponentBuilderListener compBuilderListener, Hashtable dynamicValuesHashtable) {
		GenericExtendedCommand genericCmd;
		
		switch(action) { 
		case 2: {
			cmd = cmdFactory.getCommandById(100047, cmdText, 
					img, location, actionParamsForCommand);
			break;
		}
		case 3: {
			cmd = cmdFactory.getCommandById(100007, cmdText, 
					img, location, null);
			break;
		}
		case 4: {
			cmd = cmdFactory.getCommandById(100006, cmdText, 
					img, location, null);
			break;
		}
		case 5: {
			cmd = cmdFactory.getCommandById(100011, cmdText, 
					img, location, null);
			break;
		}
		case 7: {
			cmd = cmdFactory.getCommandById(100018, cmdText, 
					img, location, actionParamsForCommand);
			break;
		}
		// Action 8 carries the node's new-screen hashtable as its parameter object. The builder's
		// location is added under "LOC_KEY" when that location has a parameter hash.
		case 8: {
			genericCmd = new GenericExtendedCommand(cmdFactory.getApplication(), cmdText, 
					img, action, false);
			if (buttonComponentNode != null) {
				genericCmd.m_genericParamsObject = buttonComponentNode.m_newScreenInfoHash;
			}
			
			if (compBuilderListener != null) {
				Location loc = compBuilderListener.getLocationForComponentBuilder();
				if ((loc != null) && (loc.m_locationParamsHash != null)) {
					((Hashtable)genericCmd.m_genericParamsObject).put("LOC_KEY", loc);
				}
			}
			cmd = genericCmd;
			break;
		}
		// Action 9 also gives the resolved params to the listener as a phone number. The listener
		// is dereferenced here without a null check, so it must be present for this action.
		case 9: {
			cmd = cmdFactory.getCommandById(100017, cmdText,
					img, location, actionParamsForCommand);
			compBuilderListener.setPhoneNumber(actionParamsForCommand);
			break;
		}
		case 10: {
			cmd =  new GenericExtendedCommand(cmdFactory.getApplication(), cmdText, 
					img, action, location, actionParamsForCommand, true);
			break;
		}
		case 12: {
			cmd = cmdFactory.getCommandById(100010, cmdText, 
					img, location, null);
			break;
		}
		case 16: {
			cmd = cmdFactory.getCommandById(100016, cmdText, null);	
			break;
		}
		case 27: {
			cmd =  new GenericExtendedCommand(cmdFactory.getApplication(), cmdText, 
					img, action, location, actionParamsForCommand, true);
			break;
		}
		// Action 28 parses the params into a hash. Its "@key" values are resolved from the
		// location's parameter hash, not from the dynamic values.
		case 28: {
			cmd = cmdFactory.getCommandById(100039, cmdText, 
					img, location, generateHashFromStringValues(actionParamsForCommand, 
							location!=null?location.m_locationParamsHash:null));
			break;
		}
		case 29: {
			cmd = cmdFactory.getCommandById(100048, cmdText, 
					img, location, actionParamsForCommand);
			break;
		}
		case 30: {
            cmd = cmdFactory.getCommandById(100049, cmdText,
                    img, location, actionParamsForCommand);
            break;
        }
		// Action 31 parses the params against the dynamic values and falls back to an empty hash.
		// It then adds the node's loading and no-results texts under fixed keys for the command to
		// read.
		case 31: {
			Hashtable hash = generateHashFromStringValues(actionParamsForCommand, dynamicValuesHashtable);
			if (hash == null) {
				hash = new Hashtable();
			}
	
			if (buttonComponentNode.m_loadingText != null) {
				hash.put("LOADING_TEXT", buttonComponentNode.m_loadingText);
			}
			if (buttonComponentNode.m_noResults != null) {
				hash.put("NO_RESULTS", buttonComponentNode.m_noResults);
			}
			genericCmd = new GenericExtendedCommand(cmdFactory.getApplication(), cmdText, 
					img, action, false);
			genericCmd.m_genericParamsObject = hash;
			cmd = genericCmd;
			break;
		}
		case 39: {
			cmd = cmdFactory.getCommandById(100050, cmdText, 
					img, location, actionParamsForCommand);
			break;
		}
		case 40: {
			cmd = cmdFactory.getCommandById(100051, cmdText, 
					img, location, actionParamsForCommand);
			break;
		}
		default:
			break;
		}
		return cmd;
	}
	private Hashtable generateHashFromStringValues(String actionParamsForCommand, Hashtable dynamicValuesHashtable) {
		Properties newHash;
		Hashtable ret = null;
		if (actionParamsForCommand != null) {
			try {
				newHash = new Properties(actionParamsForCommand);
				Enumeration myEnum = newHash.keys();
				String newValue = null;
				String currentKey = null;
				while(myEnum.hasMoreElements()) {
					currentKey = (String)myEnum.nextElement();
					if ((currentKey != null) && (((String)newHash.get(currentKey)).indexOf("@") == 0)) {
						 String tmpKey = ((String)newHash.get(currentKey)).substring(1);
						 if (dynamicValuesHashtable != null && dynamicValuesHashtable.containsKey(tmpKey)) {
							 newValue = (String)dynamicValuesHashtable.get(tmpKey);
							 newHash.put(currentKey, newValue);
						 }
					}
				}
				ret = newHash;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	/**
	 * Second mapping for action codes 22, 23, 25 and 26. Any other code returns the cmd argument
	 * unchanged.
	 */
	private TMCommand createTouchCommands(String cmdText, Image img,
			Location location, byte action, TMCommand cmd,
			ACommonCommands cmdFactory, String actionParamsForCommand) {
		switch(action) {
		case 22: {
			cmd = cmdFactory.getCommandById(100015, cmdText, 
					img, location, actionParamsForCommand);
			break;
		}
		case 23: {
			cmd = cmdFactory.getCommandById(100012, cmdText, 
					img, location, actionParamsForCommand);
			break;
		}
		case 25: {
			cmd = cmdFactory.getCommandById(100014, cmdText, 
					img, location, actionParamsForCommand);
			break;
		}
		case 26: {
			cmd = cmdFactory.getCommandById(100035, cmdText, 
					img, location, actionParamsForCommand);
			break;
		}
		}
		return cmd;
	}
	private ExTouchButton generateGuiTButtonComponentFromNode(ButtonComponentNode buttonComponentNode, Hashtable dynamicValuesHash, IComponentBuilderListener compBuilderListener) {
		String textForGuiComponent = buttonComponentNode.m_buttonText;
		if ((dynamicValuesHash != null) && (textForGuiComponent != null)) {
			if (buttonComponentNode.m_buttonText.indexOf("@") == 0) {
				String tmpKey = buttonComponentNode.m_buttonText.substring(1);
				String tmpVal = (String)dynamicValuesHash.get(tmpKey);
				if (tmpVal != null) {
					textForGuiComponent = tmpVal;
				}
			}
		}
		Image img = null;
		if ((buttonComponentNode.m_imageSource == 2) && 
				(buttonComponentNode.m_imageFilePath != null)) {
			String imagePath = buttonComponentNode.m_imageFilePath;
			if ((dynamicValuesHash != null) && (buttonComponentNode.m_imageFilePath.indexOf("@") == 0)) {
				String tmpKey = buttonComponentNode.m_imageFilePath.substring(1);
				String tmpVal = (String)dynamicValuesHash.get(tmpKey);
				if (tmpVal != null) {
					imagePath = tmpVal;
				}
			}
			try {
				img =  ResourceFiles.getImage(imagePath, false, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Location location = null;
		if (compBuilderListener != null) {
			location = compBuilderListener.getLocationForComponentBuilder();
		}
		TMCommand cmd = generateExtendedCommand(textForGuiComponent, img, 
				buttonComponentNode, dynamicValuesHash, location, compBuilderListener);
		ActionListener actionListener = null;
		if(compBuilderListener != null ) {
			actionListener = compBuilderListener.getActionListenerForComponentBuilder();
		}
		
		// Default text and image positions are 2 and 4. m_align 100 switches them to 3 and 1, and
		// m_align 102 switches them to 4 and 3.
		int alignValueToSetInGuiComponent = 2;
		int textAlign = 4;
		switch(buttonComponentNode.m_align) {
		case 100:
			alignValueToSetInGuiComponent = 3; 
			textAlign = 1;
			break;
		case 102:
			alignValueToSetInGuiComponent = 4; 
			textAlign = 3;
			break;
			
		}
		
		ExTouchButton buttonGuiComponent = new ExTouchButton(cmd, actionListener, buttonComponentNode.m_styleId);
		String commandNmae = cmd.getCommandName();
		boolean hasText = commandNmae.length() > 0;
		// Layout code 8 places the text and image directly on the button. The image sits at
		// position 4 unless the text already uses 4, in which case it moves to 3. With no text the
		// image goes to 2. Example: m_align 102 puts the text at 4, so the image goes to 3.
		if(buttonComponentNode.m_layout == 8){
			if(hasText)
				buttonGuiComponent.setText(alignValueToSetInGuiComponent, commandNmae, buttonComponentNode.m_rows, textAlign, true);
			if(img != null ){
				int imgAlign = 4;
				if(hasText){
					if(imgAlign == alignValueToSetInGuiComponent){
						imgAlign = 3;
					}
				}else {
					imgAlign = 2;
				}
				buttonGuiComponent.setImage(imgAlign, img);
			}
			
		} else {	
			// Other layout codes build an inner container with that layout. Image and text labels
			// get UIIDs derived from the button's style id with ".img" and ".text" suffixes.
			Layout ButtonIayout = generateLayoutFromContainerNode(buttonComponentNode.m_layout);
			Container inerCont = new Container(ButtonIayout);
			if(img != null ){
				TMLabel label = new TMLabel(img);
				label.setUIID(buttonComponentNode.m_styleId +".img");
				inerCont.addComponent(label);
			}
			if(hasText){
				TMLabel label = new TMLabel(commandNmae);
				label.setUIID(buttonComponentNode.m_styleId+".text");
				inerCont.addComponent(label);
			}
			buttonGuiComponent.addComponent(2, inerCont);
		}
		// The builder's action listener is attached only to generic commands that do not handle
		// their action internally.
		if ((cmd instanceof GenericExtendedCommand) && (!((GenericExtendedCommand)cmd).m_internalActionHandling)) {
			cmd = (GenericExtendedCommand)cmd;
			if (actionListener != null) {
				buttonGuiComponent.addActionListener(actionListener);
			}
		}
		return buttonGuiComponent;
	}
	/**
	 * Builds a plain Button around the command, with ticker scrolling turned off. It is aligned by
	 * the same 101 and 102 codes as labels.
	 */
	private Button generateGuiButtonComponentFromNode(ButtonComponentNode buttonComponentNode, Hashtable dynamicValuesHash, IComponentBuilderListener compBuilderListener) {
		String textForGuiComponent = buttonComponentNode.m_buttonText;
		if ((dynamicValuesHash != null) && (textForGuiComponent != null)) {
			if (buttonComponentNode.m_buttonText.indexOf("@") == 0) {
				String tmpKey = buttonComponentNode.m_buttonText.substring(1);
				String tmpVal = (String)dynamicValuesHash.get(tmpKey);
				if (tmpVal != null) {
					textForGuiComponent = tmpVal;
				}
			}
		}
		Image img = null;
		if ((buttonComponentNode.m_imageSource == 2) && 
				(buttonComponentNode.m_imageFilePath != null)) {
			String imagePath = buttonComponentNode.m_imageFilePath;
			if ((dynamicValuesHash != null) && (buttonComponentNode.m_imageFilePath.indexOf("@") == 0)) {
				String tmpKey = buttonComponentNode.m_imageFilePath.substring(1);
				String tmpVal = (String)dynamicValuesHash.get(tmpKey);
				if (tmpVal != null) {
					imagePath = tmpVal;
				}
			}
			try {
				img =  ResourceFiles.getImage(imagePath, false, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Location location = null;
		if (compBuilderListener != null) {
			location = compBuilderListener.getLocationForComponentBuilder();
		}
		Command cmd = generateExtendedCommand(textForGuiComponent, img, 
				buttonComponentNode, dynamicValuesHash, location, compBuilderListener);
		ActionListener actionListener = null;
		if(compBuilderListener != null ) {
			actionListener = compBuilderListener.getActionListenerForComponentBuilder();
		}
		Button buttonGuiComponent = new Button(cmd);
		buttonGuiComponent.setTickerEnabled(false);
		if ((cmd instanceof GenericExtendedCommand) && (!((GenericExtendedCommand)cmd).m_internalActionHandling)) {
			if (actionListener != null) {
				buttonGuiComponent.addActionListener(actionListener);
			}
		}
		int alignValueToSetInGuiComponent = Component.LEFT;
		switch(buttonComponentNode.m_align) {
		case 101:
			alignValueToSetInGuiComponent = Component.CENTER;
			break;
		case 102:
			alignValueToSetInGuiComponent = Component.RIGHT;
			break;
		}
		buttonGuiComponent.setAlignment(alignValueToSetInGuiComponent);
		return buttonGuiComponent;
	}
	private String tokenizeTextAndParseMultipleDynamicValues(String inputText, String delim, Hashtable dynamicHashtable) {
		if (inputText.indexOf("@") != -1) {
			TMStringTokenizer tokenizer = new TMStringTokenizer(inputText, delim, true);
			StringBuffer strBuffer = new StringBuffer(inputText.length());
			String currentToken = null;
			while (tokenizer.hasMoreElements()) {
				currentToken = tokenizer.nextToken();
				if (currentToken.indexOf("@") == 0) {	
					String tmpKey = currentToken.substring(1);
					String tmpVal = (String)dynamicHashtable.get(tmpKey);
					if (tmpVal != null) {
						strBuffer.append(tmpVal);
					}
				} else {
					strBuffer.append(currentToken);
				}
			}
			inputText = strBuffer.toString();
		}
		return inputText;
	}
	/**
	 * Builds an editable text field. The resolved default text becomes the hint, not the field's
	 * content. The field is registered with the listener under the node's bind key, so a listener
	 * is required.
	 */
	private Component generateGuiTextEditComponentFromNode(TextEditComponentNode textEditComponentNode, 
			Hashtable dynamicValuesHash, IComponentBuilderListener 
			compBuilderListener, boolean shouldAttachComponentsToContNode) {
		String textForGuiComponent = textEditComponentNode.m_defaultText;
		textForGuiComponent = tokenizeTextAndParseMultipleDynamicValues(textForGuiComponent, "", dynamicValuesHash);
		TMTextField textField = new TMTextField();
		textField.setUseEllipsisAttEndOfText(false);
		textField.setDisplayInputMode(false);
		textField.setHint(textForGuiComponent);
		textField.setEditable(true);
		String keyBindVal = textEditComponentNode.m_bindKey;
		compBuilderListener.addKeyBindComponent(textField, keyBindVal);
		return textField;
	}
	/**
	 * Builds a touch check box with left-placed text and the node's default state. It is
	 * registered with the listener under its bind key, so a listener is required.
	 */
	private Component generateGuiCheckBoxComponentFromNode(CheckBoxComponentNode checkBoxComponentNode, 
			Hashtable dynamicValuesHash, IComponentBuilderListener 
			compBuilderListener, boolean shouldAttachComponentsToContNode) {
		String textForGuiComponent = checkBoxComponentNode.m_defaultText;
		textForGuiComponent = tokenizeTextAndParseMultipleDynamicValues(textForGuiComponent, "", dynamicValuesHash);
		CheckBoxTouch tmpCheckBox = new CheckBoxTouch(checkBoxComponentNode.m_styleId);
		tmpCheckBox.setText(textForGuiComponent, Component.LEFT);
		tmpCheckBox.setChecked(checkBoxComponentNode.m_defaultState);
		String keyBindVal = checkBoxComponentNode.m_bindKey;
		compBuilderListener.addKeyBindComponent(tmpCheckBox, keyBindVal);
		return tmpCheckBox;
	}
	
	/**
	 * Builds or refills a read-only TMTextArea. Dynamic substitution uses the node's own delimiter
	 * and runs only when a hash is given.
	 */
	private Component generateGuiTextComponentFromNode(TextComponentNode textComponentNode, Hashtable dynamicValuesHash, boolean shouldAttachComponentsToContNode) {
		String textForGuiComponent = textComponentNode.m_text;
		if (dynamicValuesHash != null) {
			textForGuiComponent = tokenizeTextAndParseMultipleDynamicValues(textComponentNode.m_text, textComponentNode.m_delim, dynamicValuesHash);
		} 
		// The constraint starts at 0, or 2 when m_align is 101, and gains bit 4 when
		// m_alignHorizontal is set. Example: 101 with horizontal set gives 6.
		int alignValueToSetInGuiComponent = 0;
		if (textComponentNode.m_align == 101) {
			alignValueToSetInGuiComponent = 2;
		}
		if(textComponentNode.m_alignHorizontal)
			alignValueToSetInGuiComponent |= 4;
		
		textForGuiComponent = addSpaceAfterCommas(textForGuiComponent);
		
		TMTextArea ta;
		if (textComponentNode.m_generateComponent == null) {
			ta = new TMTextArea();
			if (shouldAttachComponentsToContNode) {
				textComponentNode.m_generateComponent = ta;
			}
		} else {
			ta = (TMTextArea)textComponentNode.m_generateComponent;
		}
		
		ta.setRows(textComponentNode.m_rows);
		ta.setShiftText(0);
		ta.setConstraint(alignValueToSetInGuiComponent);
		ta.setGrowByContent(textComponentNode.m_growByContent);
		// A max of 0 lines is treated as no configured limit and replaced by 500.
		ta.setMaxDisplayedLines(textComponentNode.m_maxDisplayedLines == 0?500:textComponentNode.m_maxDisplayedLines);
		ta.setUIID(textComponentNode.m_styleId);
		ta.setText(textForGuiComponent);
		ta.setEditable(false);
		return ta;
	}
	 
	/**
	 * Inserts a space after each comma that is not already followed by a space, '\n', '\r' or
	 * '\f'. A comma at the very end gets no space. Example: "a,b, c," becomes "a, b, c,". An empty
	 * string is returned as it is, and the input must not be null.
	 */
	public static String addSpaceAfterCommas(String str){
		if(str.length() != 0 ){
			char[] arr = str.toCharArray();
			// Twice the input length covers the worst case, where every character is a comma
			// needing a space.
			char[] out = new char[arr.length * 2];
			int i = 0;
			int k = 0;
			for(;i<arr.length - 1 ;i++ ,k++){
				out[k] = arr[i]; 
				if(arr[i] == ',') {
					char tmpChar = arr[i+1];
					boolean isNextWhiteSpace = false;
					switch(tmpChar) {
					case ' ':
					case '\n':
					case '\r':
					case '\f':
						isNextWhiteSpace = true;
						break;
					}
					if(!isNextWhiteSpace){
						k++;
						out[k] = ' ';
					}
				}
			}
			// The loop stops before the last character, which is copied here without any
			// look-ahead. Example: for "a,b" the buffer holds "a, " when the loop ends, then 'b'
			// is added at index 3, giving length k+1=4.
			out[k] = arr[i]; 
			str = new String(out, 0, k + 1);
		}
		return str;
		
	}
	
	
	
	/**
	 * Builds a predefined widget chosen by subtype. It returns null without a listener or for
	 * unknown subtypes. With the attach flag set, the result is stored on the node even when it is
	 * null.
	 */
	private Component generateGuiPredefinedComponentFromNode(ComponentNode compNode, Hashtable dynamicValuesHash,
			IComponentBuilderListener compBuilderListener, boolean shouldAttachComponentsToContNode) {
		Component predefinedComponent = null;
		if (compBuilderListener != null) {
			switch(compNode.m_componentSubType) {
			case 1: {
				// Create your weather components
				Container weatherCont = new Container(new XYLayout());
				WeatherComponent weather;
				final int NUM_OF_COMPONENTS = 3;
				// Each of the three weather components is placed at x=i*(preferredW-overlap) using
				// the theme's overlap value. Example: a width of 80 and an overlap of 10 give x=0,
				// 70 and 140.
				int overlapBetweenComp = UIManager.getInstance().getExtensionInt("WeatherComponent", "overlap");
				
				for(int i=0; i<NUM_OF_COMPONENTS ; i++){
					weather = new WeatherComponent(true);
					predefinedComponent = weather;
					predefinedComponent.setVisible(false);
					predefinedComponent.setFocusable(false);
					
					weatherCont.addComponent(predefinedComponent);
					int tmpX = i*(predefinedComponent.getPreferredW() - overlapBetweenComp);
					predefinedComponent.setX(tmpX);
				}
				
				// Link button centered below the weather components
				ButtonComponentNode linkComponentNode = new ButtonComponentNode();
				// The link button is built from a made-up node with action 2. Its params are the
				// URL read from the customization field.
				linkComponentNode.m_buttonText = Translator.getText(1002);
				linkComponentNode.m_action = 2;
				Customization cust = IncaResourceManager.getInstance().getCustomization();
				linkComponentNode.m_actionParams = cust.getCustomizationField("ACCU_WEATHER_URL");
				// Half the total weather width is computed from the last weather component's size.
				// Example: (80-10)*3+10=220 gives 110, and the link button's x becomes 110 minus
				// half its preferred width.
				int halfWeatherWidth = ((predefinedComponent.getPreferredW() - overlapBetweenComp)*NUM_OF_COMPONENTS + overlapBetweenComp)/2;
				ExTouchButton linkBtn = generateGuiTButtonComponentFromNode(linkComponentNode, dynamicValuesHash, compBuilderListener);
				linkBtn.setUIID("AccuWeatherDetailsScreenURL");
				// The link button sits below the weather row, offset by its own top margin.
				linkBtn.setY(predefinedComponent.getPreferredH() + linkBtn.getStyle().getMargin(Component.TOP));
				linkBtn.setX(halfWeatherWidth - linkBtn.getPreferredW()/2);
				
				weatherCont.addComponent(linkBtn);
				
				predefinedComponent = weatherCont;
				predefinedComponent.setFocusable(false);
				// The listener may wrap or replace the container, and its return value becomes the
				// result.
				predefinedComponent = compBuilderListener.addWeatherComponentForComponentBuilder(predefinedComponent);
				
				break;
			}
			// Subtype 2 is a 150 by 150 focusable button painted by the listener's map painter
			// with a 3-pixel line border, placed in the center of a BorderLayout container.
			case 2: {
				Container c = new Container(new BorderLayout());
				Button mapLabel = new Button();
				mapLabel.setText("");
				Painter mapPainter = compBuilderListener.getMapPainterForComponentBuilder();
				mapLabel.getStyle().setBgPainter(mapPainter);
				mapLabel.getStyle().setBorder(Border.createLineBorder(3));
				mapLabel.setPreferredSize(new Dimension(150, 150));
				mapLabel.setFocusable(true);
				mapLabel.setAlignment(Component.RIGHT);
				c.addComponent(BorderLayout.CENTER, mapLabel);
				predefinedComponent = c;
				break;
			}
			case 3: {
				predefinedComponent = CommunityHandler.getDetailsUgcComponent(compBuilderListener.getLocationForComponentBuilder());
			
				break;
			}
			// Subtype 4 shows how long ago the location's report was made, compared with the
			// device time. A null text produces no component.
			case 4: {
				String timeText=GuiUtil.formatTimeAgo(compBuilderListener.getLocationForComponentBuilder().getAbsoluteReportTime(), 
						Polaris.getInstance().m_sysServices.getDeviceTime());
				if(timeText != null)
					predefinedComponent = new TMLabel(timeText);
				
				break;
			}
			}
			if (shouldAttachComponentsToContNode) {
				compNode.m_generateComponent = predefinedComponent;
			}
		}
		return predefinedComponent;
	}
	
	private Label generateGuiLabelComponentFromNode(LabelComponentNode labelComponentNode, Hashtable dynamicValuesHash, boolean shouldAttachComponentsToContNode) {
		Label labelGuiComponent = null;
		String textForGuiComponent = labelComponentNode.m_labelText;
		if ((dynamicValuesHash != null) && (labelComponentNode.m_labelText.indexOf("@") == 0)) {
			String tmpKey = labelComponentNode.m_labelText.substring(1);
			String tmpVal = (String)dynamicValuesHash.get(tmpKey);
			if (tmpVal != null) {
				textForGuiComponent = tmpVal;
			}
		}
		Image img = null;
		if (labelComponentNode.m_imageSource == 2) {		
			try {
				img =  ResourceFiles.getImage(labelComponentNode.m_imageFilePath, false, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A new label starts with the image and empty text. The text and icon are then set for
		// both new and reused labels.
		if (labelComponentNode.m_generateComponent == null) {
			labelGuiComponent = new TMLabel(img);
			labelGuiComponent.setText("");
			if (shouldAttachComponentsToContNode) {
				labelComponentNode.m_generateComponent = labelGuiComponent;
			}
		}else {
			labelGuiComponent = (Label)labelComponentNode.m_generateComponent;
		}
		labelGuiComponent.setText(textForGuiComponent);	
		labelGuiComponent.setIcon(img);
		
		int alignValueToSetInGuiComponent = Component.LEFT;
		switch(labelComponentNode.m_align) {
		case 101:
			alignValueToSetInGuiComponent = Component.CENTER;
			break;
		case 102:
			alignValueToSetInGuiComponent = Component.RIGHT;
			break;
		}
		labelGuiComponent.setAlignment(alignValueToSetInGuiComponent);
		return labelGuiComponent;
	}
	
	/**
	 * Maps layout codes: 1 and 6 give FlowLayout; 2 a vertical BoxLayout; 3 a horizontal
	 * BoxLayout; 4 BorderLayout; 5 right-aligned flow; 7 centered flow; 8 ExtBorderLayout; any
	 * other code gives null.
	 */
	private Layout generateLayoutFromContainerNode (int contNodeLayout) {
		Layout layout = null;
		switch(contNodeLayout) {
		case 1:
		case 6:
			layout = new FlowLayout();
			break;
		case 2:
			layout = new BoxLayout(BoxLayout.Y_AXIS);
			break;
		case 3:
			layout = new BoxLayout(BoxLayout.X_AXIS);
			break;	
		case 4: 
			layout = new BorderLayout ();
			break;
		case 5:
			layout = new FlowLayout(Component.RIGHT);
			break;
		case 7:
			layout = new FlowLayout(Component.CENTER);
			break;
		case 8:
			layout = new ExtBorderLayout ();
			break;
		default:
			layout = null;
		}
		return layout;
	}
}
