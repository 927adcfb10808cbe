/*
 * A drawer entry for the signed-in user, shown with a circular network image. It starts with no
 * user, and setUser sets the title to the user's full name or back to the sign-in string. A click
 * opens the login screen when there is no user; otherwise a Freemium check chooses between the
 * edit-profile page and ProfileActivity. requestImage shows the login drawable or loads the user's
 * picture by id.
 */
package com.teltetro.android.navigation;

import android.content.Context;

import com.teltetro.android.AbstractRadioActivity;
import com.teltetro.android.R;
import com.teltetro.android.auth.AuthData;
import com.teltetro.android.auth.LoginActivity;
import com.teltetro.android.auth.ProfileActivity;
import com.teltetro.android.bo.User;
import com.teltetro.android.dao.util.ImageHelper;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.freemium.Freemium;
import com.teltetro.android.ui.NetworkCircleImageView;

/**
 * {@link AbstractNavigationListModel} for simple action
 */
public class NavigationListUserModel extends AbstractNavigationListNetImg<NetworkCircleImageView>
{
    private User user = null;

    public NavigationListUserModel()
    {
    	super(R.layout.navigation_list_user_item, R.drawable.ic_action_login, null);
         this.user = null;
    }

    public User getUser()
    {
        return user;
    }

    @Override
    public void onItemClicked(Context context, final Navigation navigation)
    {
        // The activity is taken from the Navigation, so without one neither the login nor the
        // profile screen can be opened.
        if(navigation==null)
        {
        	Ln.w("Unable to handle 'connect/profil' click : no"+Navigation.class.getSimpleName());
        	return;
        }
        final AbstractRadioActivity activity=navigation.getActivity();
        // With no user, the login screen opens prefilled with the login stored in AuthData.
        if(user==null)
       	 	LoginActivity.show(AuthData.load(activity).login);   
        else
        {
        	// Exactly one of the two callbacks decides the screen; the activity is captured as
        	// final so both can use it.
        	Freemium.checkFreemium(new Freemium.IFreemiumListener(){
	    		public void onFreemium()
	    		{
	    			Freemium.showEditProfileUrl(activity);
	    		}
	    		public void onNotFreemium()
				{
					ProfileActivity.show(activity);
				}
	    	});
        }
    }

    @Override
    public void requestImage(NetworkCircleImageView networkImageView)
    {
    	// The accent border is set before branching, so the login icon and the user photo both get
    	// it.
    	networkImageView.setBorderColor(getAccentColor(networkImageView.getContext()));
        if (user == null) 
        	networkImageView.setImageResource(R.drawable.ic_action_login);
        else
        {
        	ImageHelper.loadUserImage(networkImageView, user.getId());
        }
    }

    public void setUser(Context context, User user)
    {
        this.user = user;
        // A null user resets the title to the sign-in string, which is the only case that needs
        // the context.
        if(user!=null)
        	this.setTitle(user.getFullName());
        else
        	this.setTitle(context.getResources().getString(R.string.login_password_sign_in));
    }
}
