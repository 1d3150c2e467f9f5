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
     public final void onShoutcastError(String html, int code)
     {
       // Only codes -1 and -3 store the HTML in lastTrackHtml. Every other error code is dropped and
       // has no effect.
       switch (code)
       {
       case -1:
         this.outer.lastTrackHtml = html;
         break;
       case -3:
         this.outer.lastTrackHtml = html;
       }
     }
     
     final Audio174999 outer;
     final AudioItem audioItem;
   }
