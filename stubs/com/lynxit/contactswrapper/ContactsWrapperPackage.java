// Stand-in for the contacts-wrapper package (a React Native plug-in): a ReactPackage with no modules.
package com.lynxit.contactswrapper;

import com.facebook.react.ReactPackage;

public class ContactsWrapperPackage implements ReactPackage {
}
