package com.fennorex.aghanimihjdi201;

   final class Audio174999_ShoutcastInfoCallback
     implements ShoutcastInfoTask.PlaylistCallback
   {
     
     Audio174999_ShoutcastInfoCallback(Audio174999 audio, AudioItem item) {
       this.outer = audio;
       this.audioItem = item;
     }

     @Override
     public final void onShoutcastInfo(ShoutcastInfo info)
     {
       this.outer.showTrackInfo(this.audioItem, info);
     }

     @Override
     public final void onShoutcastError(String url, int code)
     {
       // Only these two codes store the stream URL in lastTrackHtml. Every other error code is dropped and
       // has no effect.
       switch (code)
       {
       case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
         this.outer.lastTrackHtml = url;
         break;
       case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE:
         this.outer.lastTrackHtml = url;
       }
     }
     
     final Audio174999 outer;
     final AudioItem audioItem;
   }
